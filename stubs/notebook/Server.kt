// Stand-in for the notebook plug-in's Jupyter server: where a session is opened and how to reach it.
package com.intellij.jupyter.core.jupyter.connections.server

import java.net.URI

class JupyterConnectionParameters(val baseUrl: URI, val token: String, val headers: Map<String, String>)

data class JupyterServer(val baseUrl: URI) {
  override fun toString(): String = baseUrl.toString()
}
