// Stand-in for the notebook plug-in's connection providers: the server configs a plug-in offers.
package com.intellij.jupyter.core.jupyter.connections.settings.provider

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

interface JupyterConnectionProvider {
  fun getConfigs(): List<JupyterServerConfig>
  fun isSupported(serverConfig: JupyterServerConfig): Boolean
}
