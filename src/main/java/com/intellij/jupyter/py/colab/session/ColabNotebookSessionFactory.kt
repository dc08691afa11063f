/*
 * Creates Jupyter notebook sessions for Python notebooks whose connection config is a
 * Colab-assigned server, building on the JupyterLab session factory. checkIsSupported gates on the
 * Colab registry flag, the notebook type and the config type; buildSession relies on that check,
 * since it casts the config to ColabAssignedServer. buildSession runs under a cancellable
 * background progress, obtains OAuth credentials, then repeatedly refreshes the server connection
 * and tries to create a session, logging a success or failure statistic. calculateNotebookPath
 * places non-remote files under the /content/ prefix.
 */
package com.intellij.jupyter.py.colab.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.py.colab.JupyterColabBundle
import com.intellij.jupyter.py.colab.JupyterColabManager
import com.intellij.jupyter.py.colab.assignments.ColabAssignedServer
import com.intellij.jupyter.py.colab.auth.GoogleOAuthService
import com.intellij.jupyter.py.colab.statistic.ColabFeaturesCollector
import com.intellij.jupyter.py.colab.util.ColabRegistry
import com.intellij.jupyter.py.connections.managed.JupyterlabNotebookSessionFactory
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class ColabNotebookSessionFactory : JupyterlabNotebookSessionFactory() {
  companion object {
    const val PREFIX: String = "/content/"

    /**
     * Counts total attempts, not retries: with 3, creation is tried three times with two waits in
     * between.
     */
    private const val MAX_RETRY_ATTEMPTS = 3
    /**
     * The wait happens only between attempts, never after the last, so a full failure spends two
     * seconds in delays.
     */
    private const val RETRY_DELAY_MS = 1000L
  }

  override suspend fun checkIsSupported(file: BackedNotebookVirtualFile, project: Project): Boolean {
    if (!ColabRegistry.isColabEnabled) {
      return false
    }
    if (!file.isPyNotebook()) {
      return false
    }

    val config =
      JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, project)

    return config is ColabAssignedServer
  }

  override suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
    return withBackgroundProgress(project, JupyterColabBundle.message("progress.title.connecting.to.colab.server"), cancellable = true) {
      // Credentials are obtained once, before any attempt, rather than on each retry.
      GoogleOAuthService.getInstance().getFullCredentialsOrLogin()

      // The cast relies on checkIsSupported having seen a ColabAssignedServer; it sits outside the
      // retry loop, so a failure here is not retried.
      val assignedServer = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, project) as ColabAssignedServer

      // Retry session creation a fixed number of times
      var lastException: Throwable? = null
      repeat(MAX_RETRY_ATTEMPTS) { attempt ->
        try {
          // Refresh connection info before each attempt
          val refreshedServer = JupyterColabManager.getInstance().assignmentManager.refreshConnection(assignedServer.id)

          val params = refreshedServer.getConnectionParameters(project, file)
          val session = createSessionForParams(project, file, params)
          ColabFeaturesCollector.logNotebookSessionStart(success = true, refreshedServer.variant)
          // This non-local return leaves the whole progress block with the session, which also
          // ends the repeat loop early.
          return@withBackgroundProgress session
        }
        catch (e: CancellationException) {
          // Rethrown so that cancelling the progress or coroutine stops all retries instead of
          // counting as a failed attempt.
          throw e
        }
        catch (e: Throwable) {
          lastException = e
          // For example, attempts 0 and 1 warn and wait, while attempt 2 only records the
          // exception and falls through to the failure log.
          if (attempt < MAX_RETRY_ATTEMPTS - 1) {
            thisLogger().warn("Failed to create Colab session on attempt ${attempt + 1}/$MAX_RETRY_ATTEMPTS, retrying...", e)
            delay(RETRY_DELAY_MS)
          }
        }
      }

      ColabFeaturesCollector.logNotebookSessionStart(success = false, assignedServer.variant)
      // Each attempt either returns, rethrows or records an exception, so lastException is set
      // here and the fallback only satisfies the type.
      throw lastException ?: IllegalStateException("Failed to create Colab session after $MAX_RETRY_ATTEMPTS attempts")
    }
  }

  override suspend fun calculateNotebookPath(project: Project, file: BackedNotebookVirtualFile, server: JupyterServer): Path? {
    val localFile = file.file
    if (localFile is JupyterRemoteVirtualFile) {
      // Remote virtual files use the inherited path calculation.
      return super.calculateNotebookPath(project, file, server)
    }
    else {
      // Only the file name is kept, so a local notebook named analysis.ipynb maps to
      // /content/analysis.ipynb whatever its local directory.
      return Paths.get("$PREFIX${file.file.name}")
    }
  }


}
