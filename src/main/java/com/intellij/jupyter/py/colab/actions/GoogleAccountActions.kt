/*
 * Two IDE actions sign the Google account in or out. Each is shown only while the Colab registry
 * flag is on and the account is in the opposite state. Both log the outcome to the statistics
 * collector and then reload the assigned servers through launchBackground, so the server list
 * follows the account.
 */
package com.intellij.jupyter.py.colab.actions

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.py.colab.JupyterColabManager
import com.intellij.jupyter.py.colab.auth.GoogleOAuthService
import com.intellij.jupyter.py.colab.statistic.ColabFeaturesCollector
import com.intellij.jupyter.py.colab.util.ColabRegistry
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.DumbAwareAction
import java.util.concurrent.CancellationException

/** Signs in to Google in the background, then reloads the assigned servers to list the account's ones. */
class GoogleSignInAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        launchBackground {
            val success = try {
                GoogleOAuthService.getInstance().signIn()
                true
            }
            catch (c: CancellationException) {
                // Cancellation is passed on rather than counted as a failed sign-in, so the
                // coroutine stops and no statistic or reload follows.
                throw c
            }
            catch (t: Throwable) {
                thisLogger().warn("Google sign-in failed", t)
                false
            }
            ColabFeaturesCollector.logSignIn(success)
            // This runs whether or not sign-in succeeded, so a failed attempt still leaves the
            // server list matching the stored account.
            JupyterColabManager.getInstance().assignmentManager.getReloadedAssignedServers()
        }
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = ColabRegistry.isColabEnabled && !GoogleOAuthService.getInstance().isSingIn()
    }
}

/** Forgets the Google account, then reloads the assigned servers, which lists none. */
class GoogleSignOutAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        // Credentials are cleared on the calling thread before the background reload is launched,
        // so that reload already runs signed out.
        GoogleOAuthService.getInstance().signOut()
        ColabFeaturesCollector.logSignOut()
        launchBackground { JupyterColabManager.getInstance().assignmentManager.getReloadedAssignedServers() }
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = ColabRegistry.isColabEnabled && GoogleOAuthService.getInstance().isSingIn()
    }
}
