package com.intellij.jupyter.py.colab.util

import com.intellij.openapi.util.registry.Registry

object ColabRegistry {
    /** The registry key that plugin.xml declares. */
    val isColabEnabled: Boolean
        get() = Registry.`is`("jupyter.colab.enabled")
}
