package com.intellij.jupyter.py.colab.assignments

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager

/**
 * Hands changes of the assigned servers on to the notebook host.
 */
object ColabServerService {
    /**
     * Notebooks set to a removed server fall back to their default config; added servers reach the host through
     * the connection provider.
     */
    fun notifyServersChangedOnEdt(removed: Set<ColabAssignedServer>, added: Set<ColabAssignedServer>) {
        JupyterConnectionSettingsManager.getInstance().removeConfigs(removed)
    }
}

fun getColabServerService(): ColabServerService = ColabServerService
