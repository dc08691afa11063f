// Stand-in for the notebook plug-in's server configs and their providers.
package com.intellij.jupyter.core.jupyter.connections.settings.config

interface JupyterServerConfig {
  val name: String
}

/** The config of a notebook that has none chosen. */
object DefaultJupyterServerConfig : JupyterServerConfig {
  override val name: String = "Managed server"
}
