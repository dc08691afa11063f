/*
 * This action stops the Colab server that the current notebook is set to. Both update and
 * actionPerformed go through selectedServer. It reads the notebook's config from the connection
 * settings and swaps it for the assignment manager's cached copy with the same id. The unassign
 * call runs through launchBackground. A failure is shown as a notification, and the outcome goes
 * to statistics either way.
 */
package com.intellij.jupyter.py.colab.actions

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.py.colab.JupyterColabBundle
import com.intellij.jupyter.py.colab.JupyterColabManager
import com.intellij.jupyter.py.colab.assignments.ColabAssignedServer
import com.intellij.jupyter.py.colab.statistic.ColabFeaturesCollector
import com.intellij.jupyter.py.colab.util.ColabNotification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import java.util.concurrent.CancellationException

/** Stops the notebook's selected Colab server: it is removed locally and unassigned remotely. */
class StopSelectedServerAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        // Nothing happens when the event has no notebook file or no project, or when the
        // notebook's config is not a Colab server.
        val server = selectedServer(e) ?: return
        launchBackground {
            val success = try {
                JupyterColabManager.getInstance().assignmentManager.unassignServer(server)
                true
            }
            catch (c: CancellationException) {
                throw c
            }
            catch (t: Throwable) {
                // e.project is non-null here, because selectedServer gives a server only for an
                // event with a project. The message falls back to the throwable itself when it has
                // no message.
                ColabNotification.showErrorMessage(e.project, JupyterColabBundle.message("error.stop.server", server.name, t.message ?: t))
                false
            }
            ColabFeaturesCollector.logServerStop(success)
        }
    }

    override fun update(e: AnActionEvent) {
        // Only enablement is set, so the action stays listed but disabled while the notebook is
        // not on a Colab server.
        e.presentation.isEnabled = selectedServer(e) != null
    }

    private fun selectedServer(e: AnActionEvent): ColabAssignedServer? {
        // The as? cast gives null for any config that is not a ColabAssignedServer, such as
        // DefaultJupyterServerConfig.
        val selected = JupyterConnectionSettingsManager.getInstance()
            .getConfigForVirtualFileOrDefault(e.notebookFile ?: return null, e.project ?: return null) as? ColabAssignedServer
        // The notebook keeps the server as it was selected; the stored one has its latest connection.
        return JupyterColabManager.getInstance().assignmentManager.cachedAssignedServers.find { it == selected } ?: selected
    }
}
