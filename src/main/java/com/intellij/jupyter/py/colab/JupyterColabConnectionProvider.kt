/*
 * Exposes Colab servers to the Jupyter connection settings by listing the assignment manager's
 * cached servers, and claims a config only while Colab is enabled.
 */
package com.intellij.jupyter.py.colab

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.provider.JupyterConnectionProvider
import com.intellij.jupyter.py.colab.assignments.ColabAssignedServer
import com.intellij.jupyter.py.colab.util.ColabRegistry

class JupyterColabConnectionProvider : JupyterConnectionProvider {
    override fun getConfigs(): List<JupyterServerConfig> =
        JupyterColabManager.getInstance().assignmentManager.cachedAssignedServers

    override fun isSupported(serverConfig: JupyterServerConfig): Boolean =
        ColabRegistry.isColabEnabled && serverConfig is ColabAssignedServer
}
