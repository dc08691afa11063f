// Stand-in for the notebook plug-in's session factory: opens sessions through Jupyter's REST API.
package com.intellij.jupyter.py.connections.managed

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.server.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.nio.file.Paths

abstract class JupyterlabNotebookSessionFactory {
  abstract suspend fun checkIsSupported(file: BackedNotebookVirtualFile, project: Project): Boolean

  abstract suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession

  open suspend fun calculateNotebookPath(project: Project, file: BackedNotebookVirtualFile, server: JupyterServer): Path? =
    Paths.get(file.file.path)

  /** POST {baseUrl}/api/sessions with the parameters' headers. */
  protected suspend fun createSessionForParams(project: Project, file: BackedNotebookVirtualFile, params: JupyterConnectionParameters): JupyterNotebookSession {
    val server = JupyterServer(params.baseUrl)
    val body = mapOf("path" to calculateNotebookPath(project, file, server).toString(), "name" to file.name, "type" to "notebook")
    val request = HttpRequest.newBuilder(URI.create("${params.baseUrl}/api/sessions"))
      .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
    params.headers.forEach(request::header)
    val response = withContext(Dispatchers.IO) { HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()) }
    if (response.statusCode() != 201) throw IOException("Session not created: ${response.statusCode()} ${response.body()}")
    val session = mapper.readTree(response.body())
    return JupyterNotebookSession(session["id"].asText(), session["path"].asText(), server)
  }

  private val mapper = jacksonObjectMapper()
}
