// Stand-in for the notebook plug-in's execution manager: one per notebook, holding the session that runs there.
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class JupyterExecutionManager private constructor() {
  var session: JupyterNotebookSession? = null

  fun killExecution() {
    session?.let { println("[execution] stopped $it") }
    session = null
  }

  companion object {
    private val managers = ConcurrentHashMap<String, JupyterExecutionManager>()

    fun getInstance(project: Project, file: VirtualFile): JupyterExecutionManager =
      managers.getOrPut(file.path) { JupyterExecutionManager() }
  }
}
