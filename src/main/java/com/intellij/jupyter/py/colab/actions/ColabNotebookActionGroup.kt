/*
 * Builds the inline Colab section of a notebook's server menu: a labelled separator, one entry for
 * each cached Colab server with a check mark on the file's current connection, then the stop,
 * create, sign-out and sign-in actions looked up by id. Choosing another server asks for
 * confirmation, binds the file to that server and kills the file's execution in the background.
 */
package com.intellij.jupyter.py.colab.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.py.colab.JupyterColabBundle
import com.intellij.jupyter.py.colab.JupyterColabManager
import com.intellij.jupyter.py.colab.auth.GoogleOAuthService
import com.intellij.jupyter.py.colab.util.ColabRegistry
import com.intellij.jupyter.py.connections.actions.JupyterServerChooserActionUtils
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.DumbAwareAction

class ColabNotebookActionGroup : DefaultActionGroup() {
    init {
        isPopup = false
    }

    /**
     * Returns no children unless the event has a project and a notebook file, and rebuilds the
     * list from the cache on every call.
     */
    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
        e ?: return emptyArray()
        val project = e.project ?: return emptyArray()

        val file = e.notebookFile ?: return emptyArray()

        val addNewServer = ActionManager.getInstance().getAction("CreateNewColabServer")
        val deleteSelectedServer = ActionManager.getInstance().getAction("StopSelectedServerAction")
        val signInAction = ActionManager.getInstance().getAction("GoogleSignInAction")
        val signOutAction = ActionManager.getInstance().getAction("GoogleSignOutAction")


        val cachedServers = JupyterColabManager.getInstance().assignmentManager.cachedAssignedServers
        val manager = JupyterConnectionSettingsManager.getInstance()
        val selectedConnection = manager.getConfigForVirtualFileOrDefault(file, project)

        val assignedServers = cachedServers.map { serverConfig ->
            val icon = if (serverConfig == selectedConnection) AllIcons.Actions.Checked else null
            DumbAwareAction.create(serverConfig.name, icon) {
                // If the user declines, the file keeps its current connection.
                if (serverConfig != selectedConnection &&
                    !JupyterServerChooserActionUtils.askUserConfirmation(project, file.file, serverConfig)
                ) return@create

                JupyterConnectionSettingsManager.getInstance().setConfigForFile(file.file, serverConfig)
                // Stop whatever is running on the previously selected server
                launchBackground {
                    JupyterExecutionManager.getInstance(project, file.file).killExecution()
                }
            }
        }.let { list -> list + if (list.isEmpty()) emptyList() else listOf(Separator.create()) }

        val userEmail = GoogleOAuthService.getInstance().notSecretCredentials?.userEmail
        // If the stored credentials hold an email, the label argument is the beta tag followed by
        // that email in parentheses; otherwise it is the beta tag alone.
        val separatorText = userEmail?.let {
            JupyterColabBundle.message("separator.colab.actions", "\u03b2eta ($userEmail)")
        } ?: JupyterColabBundle.message("separator.colab.actions", "\u03b2eta")

        val separator = Separator.create(separatorText)

        // The menu order is the header, then the servers, then the four fixed actions.
        val customChildren =
            listOf(separator) + assignedServers + listOf(
                deleteSelectedServer,
                addNewServer,
                signOutAction,
                signInAction,
            )

        return customChildren.toTypedArray()
    }

    /**
     * Hides and disables the whole group, including its children, while Colab is turned off in the
     * registry.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = ColabRegistry.isColabEnabled
    }

    override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
