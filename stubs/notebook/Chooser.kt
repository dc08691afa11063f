// Stand-in for the notebook plug-in's server chooser: the user confirms the switch.
package com.intellij.jupyter.py.connections.actions

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JupyterServerChooserActionUtils {
  fun askUserConfirmation(project: Project, file: VirtualFile, config: JupyterServerConfig): Boolean = true
}
