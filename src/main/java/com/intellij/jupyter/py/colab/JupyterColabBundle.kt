/*
 * Resolves the Colab integration's user-facing strings by key from a resource bundle and fills in
 * their placeholders.
 */
package com.intellij.jupyter.py.colab

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.text.MessageFormat
import java.util.ResourceBundle

@NonNls
private const val BUNDLE = "messages.JupyterColabBundle"

object JupyterColabBundle {
    @Nls
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
        MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), *params)
}
