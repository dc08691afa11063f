// Stand-in for the notebook plug-in's connection settings: a server config per file, with a default.
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.jupyter.core.jupyter.connections.settings.config.DefaultJupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class JupyterConnectionSettingsManager {
  private val configs = ConcurrentHashMap<String, JupyterServerConfig>()

  fun getConfigForVirtualFileOrDefault(file: VirtualFile, project: Project): JupyterServerConfig =
    configs[file.path] ?: DefaultJupyterServerConfig

  fun setConfigForFile(file: VirtualFile, config: JupyterServerConfig) {
    configs[file.path] = config
  }

  /** Files set to one of [removed] fall back to the default config. */
  fun removeConfigs(removed: Collection<JupyterServerConfig>) {
    configs.values.removeAll(removed.toSet())
  }

  companion object {
    private val instance = JupyterConnectionSettingsManager()
    fun getInstance(): JupyterConnectionSettingsManager = instance
  }
}
