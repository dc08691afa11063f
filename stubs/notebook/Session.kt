// Stand-in for the notebook plug-in's Jupyter server and notebook session.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer

data class JupyterNotebookSession(val id: String, val path: String, val server: JupyterServer)
