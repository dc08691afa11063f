/*
 * These helpers pass Colab error messages to the Jupyter notification helper, always titled with
 * the bundle's notification.title text.
 */
package com.intellij.jupyter.py.colab.util

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.colab.JupyterColabBundle
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls

object ColabNotification {
    fun showErrorMessage(project: Project?, @Nls message: String) =
        JupyterNotification.showError(project, JupyterColabBundle.message("notification.title"), message)
}
