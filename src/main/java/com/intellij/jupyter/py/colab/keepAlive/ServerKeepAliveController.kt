package com.intellij.jupyter.py.colab.keepAlive

import com.intellij.jupyter.py.colab.assignments.AssignmentManager
import com.intellij.jupyter.py.colab.client.ColabClient
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * While it lives, reloads the assigned servers every [KEEP_ALIVE_INTERVAL_MS], which drops the ones gone remotely,
 * and tells the backend that each of the others is in use.
 */
class ServerKeepAliveController(
    private val client: ColabClient,
    private val assignmentManager: AssignmentManager,
    scope: CoroutineScope,
) : Disposable {
    companion object {
        const val KEEP_ALIVE_INTERVAL_MS: Long = 5 * 60 * 1000
    }

    private val job = scope.launch {
        while (true) {
            delay(KEEP_ALIVE_INTERVAL_MS)
            try {
                for (server in assignmentManager.getReloadedAssignedServers()) {
                    client.keepAlive(server.endpoint)
                }
            }
            catch (e: CancellationException) {
                throw e
            }
            catch (t: Throwable) {
                thisLogger().warn("Failed to keep Colab servers alive", t)
            }
        }
    }

    override fun dispose() = job.cancel()
}
