/*
 * An application-wide service that builds one Colab client and an assignment manager on top of it,
 * and registers both to be disposed with itself. If the Colab registry flag is on at construction,
 * it also creates a keep-alive controller that shares the client, the manager and the service
 * scope.
 */
package com.intellij.jupyter.py.colab

import com.intellij.jupyter.py.colab.assignments.AssignmentManager
import com.intellij.jupyter.py.colab.client.ColabClient
import com.intellij.jupyter.py.colab.keepAlive.ServerKeepAliveController
import com.intellij.jupyter.py.colab.util.ColabRegistry
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP)
class JupyterColabManager(scope: CoroutineScope) : Disposable.Default {
    companion object {
        fun getInstance(): JupyterColabManager = ApplicationManager.getApplication().service()
    }

    val client: ColabClient = ColabClient().also {
        Disposer.register(this, it)
    }

    val assignmentManager = AssignmentManager(client).also {
        Disposer.register(this, it)
    }

    /**
     * The flag is read only here, so turning Colab on later adds no keep-alive controller until
     * the service is constructed again.
     */
    init {
        if (ColabRegistry.isColabEnabled) {
            Disposer.register(this, ServerKeepAliveController(client, assignmentManager, scope))
        }
    }
}
