/*
 * Creates a Colab server on user request. In a background coroutine it loads the available server
 * descriptors, shows a modal dialog on the EDT for type, name and auto-select, then asks the Colab
 * assignment manager to assign the server. With auto-select on and a notebook in context, the new
 * server becomes that notebook's connection config, and the notebook's running execution is killed
 * in a separate background job.
 */
package com.intellij.jupyter.py.colab.actions

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.colab.JupyterColabManager
import com.intellij.jupyter.py.colab.assignments.ColabServerDescriptor
import com.intellij.jupyter.py.colab.auth.GoogleOAuthService
import com.intellij.jupyter.py.colab.statistic.ColabFeaturesCollector
import com.intellij.jupyter.py.colab.util.ColabRegistry
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateNewColabServer : DumbAwareAction() {

  data class DialogResult(val descriptor: ColabServerDescriptor,
                          val serverName: String,
                          val selectAutomatically: Boolean)

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val notebookFile = e.notebookFile

    /**
     * The label lets the early returns below leave only this coroutine.
     */
    launchBackground dialogRpcContext@{
      val colabAssignmentManager = JupyterColabManager.getInstance().assignmentManager

      // If loading descriptors throws, an error dialog is shown and the server dialog never opens.
      val descriptors = try {
        colabAssignmentManager.getAvailableServerDescriptors()
      }
      catch (t: Throwable) {
        JupyterNotification.showErrorDialog(project, t)
        return@dialogRpcContext
      }

      // A null result means the user cancelled, so nothing is assigned.
      val (descriptor, serverName, selectAutomatically) = showDialog(descriptors) ?: return@dialogRpcContext

      try {
        val createdServer = colabAssignmentManager.assignServer(project, descriptor, serverName)
        // notebookFile is null when the action runs outside a notebook; the server is then created
        // but bound to nothing.
        if (selectAutomatically) {
          notebookFile?.let {
            JupyterConnectionSettingsManager.getInstance().setConfigForFile(it.file, createdServer)
          }
          launchBackground {
            notebookFile?.let {
              JupyterExecutionManager.getInstance(project, it).killExecution()
            }
          }
        }
        // Logged as success only if assignServer and the binding return without throwing; any
        // throwable from them is logged as failure.
        ColabFeaturesCollector.logServerCreate(true, descriptor.variant)
      }
      catch (t: Throwable) {
        ColabFeaturesCollector.logServerCreate(false, descriptor.variant)
      }
    }
  }

  override fun update(e: AnActionEvent) {
    // Evaluated on a background thread, as getActionUpdateThread requests.
    e.presentation.isEnabledAndVisible = ColabRegistry.isColabEnabled && GoogleOAuthService.getInstance().isSingIn()
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  private suspend fun showDialog(availableDescriptors: List<ColabServerDescriptor>): DialogResult? = withContext(Dispatchers.EDT) {
    val existingNames = emptySet<String>()
    // first() needs a non-empty list and seeds both the selection and the generated name; these
    // Refs are shared with CreateServerDialog, which writes the user's edits into them.
    val selectedDescriptor = Ref(availableDescriptors.first())
    val serverName = Ref(generateUniqueName(selectedDescriptor.get().label, existingNames))
    val selectAutomatically = Ref(true)
    val dialog = CreateServerDialog(serverName, availableDescriptors, selectedDescriptor, existingNames, selectAutomatically)
    // The Refs are read only when showAndGet reports OK.
    if (dialog.showAndGet()) DialogResult(selectedDescriptor.get(), serverName.get(), selectAutomatically.get()) else null
  }
}
