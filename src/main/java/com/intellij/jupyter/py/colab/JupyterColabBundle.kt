package com.intellij.jupyter.py.colab

import org.jetbrains.annotations.NonNls

/**
 * Base name of the properties bundle holding this plugin's localized messages.
 */
@NonNls
private const val BUNDLE = "messages.JupyterColabBundle"
