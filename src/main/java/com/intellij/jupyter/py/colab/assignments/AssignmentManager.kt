/*
 * Tracks Colab runtime assignments for the IDE by pairing a remote client with a local
 * ServerStorage that this manager owns and disposes. Assigning asks the client for a runtime,
 * turns the reply into a ColabAssignedServer with proxy headers and a token expiry, stores it, and
 * notifies listeners on the EDT. Reloading checks stored servers against the remote assignment
 * list and drops stale ones, and refreshing a connection reloads first and then swaps in new
 * connection info. Unassigning removes the server locally before cleaning up its sessions and
 * releasing it remotely. Each write to storage is followed by storage.refresh().
 */
package com.intellij.jupyter.py.colab.assignments

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.py.colab.JupyterColabBundle
import com.intellij.jupyter.py.colab.client.ColabClient
import com.intellij.jupyter.py.colab.client.DenylistedException
import com.intellij.jupyter.py.colab.client.InsufficientQuotaException
import com.intellij.jupyter.py.colab.client.NotFoundException
import com.intellij.jupyter.py.colab.client.RuntimeProxyInfo
import com.intellij.jupyter.py.colab.client.TooManyAssignmentsException
import com.intellij.jupyter.py.colab.client.Variant
import com.intellij.jupyter.py.colab.storage.ServerStorage
import com.intellij.jupyter.py.colab.util.ColabNotification
import com.intellij.jupyter.py.colab.util.ColabRegistry
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.cancelOnDispose
import kotlinx.coroutines.CoroutineScope
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

class AssignmentManager(private val client: ColabClient) : Disposable.Default {
    private val storage = ServerStorage()

    init {
        // Registering storage as a child ties its lifetime to this manager, and the initial
        // refresh is skipped entirely when Colab is disabled in the registry.
        Disposer.register(this, storage)
        if (ColabRegistry.isColabEnabled) {
            launchBackground {
                storage.refresh()
            }.cancelOnDispose(this)
        }
    }

    /**
     * The CPU descriptor always comes first, then one descriptor per distinct eligible GPU and
     * TPU; eligible GPUs X, X, Y give two GPU descriptors.
     */
    suspend fun getAvailableServerDescriptors(): List<ColabServerDescriptor> {
        val ccuInfo = client.getCcuInfo()
        return listOf(
            DEFAULT_CPU_SERVER,
            *ccuInfo.eligibleGpus.toSet()
                .map { gpu ->
                    ColabServerDescriptor("Colab GPU ${gpu}", Variant.GPU, gpu)
                }.toTypedArray(),
            *ccuInfo.eligibleTpus.toSet()
                .map { tpu ->
                    ColabServerDescriptor("Colab TPU ${tpu}", Variant.TPU, tpu)
                }.toTypedArray(),
        )
    }

    suspend fun getReloadedAssignedServers(): List<ColabAssignedServer> {
        val localServers = storage.refreshAndListServers()
        // An empty store returns at once, so no remote listing is requested.
        if (localServers.isEmpty()) return emptyList()

        // Keep only the locally stored servers that are still assigned remotely
        val remoteServersEndpoints = client.listAssignments().map { it.endpoint }
        val localServersFiltered = localServers.filter { it.endpoint in remoteServersEndpoints }

        // Filtering only removes entries, so equal sizes mean nothing was stale and storage is
        // left untouched.
        if (localServers.size == localServersFiltered.size) {
            return localServersFiltered
        } else {
            // Clearing and re-storing rewrites storage so it holds only the servers still assigned
            // remotely.
            storage.clear()
            storage.store(localServersFiltered)
            storage.refresh()


            // The dropped servers are reported as removed, with nothing added.
            val removed = localServers.toSet() - localServersFiltered.toSet()
            notifyServersChanged(emptySet(), removed)

            return localServersFiltered
        }
    }

    /**
     * Reads the storage cache without refreshing or checking the remote side.
     */
    val cachedAssignedServers: List<ColabAssignedServer> get() =
        storage.listCached()

    private fun notifyServersChanged(added: Set<ColabAssignedServer>, removed: Set<ColabAssignedServer>) {
        launchEdt {
            // The service takes the removed set first and the added set second.
            getColabServerService().notifyServersChangedOnEdt(removed, added)
        }
    }

    suspend fun assignServer(project: Project, descriptor: ColabServerDescriptor, name: String = descriptor.label): ColabAssignedServer {
        return withBackgroundProgress(project, JupyterColabBundle.message("progress.title.assigning.server")) {
            // A fresh random id identifies the assignment both in the request and in local
            // storage.
            val id = UUID.randomUUID().toString()
            val assignment = try {
                client.assign(id, descriptor.variant, descriptor.accelerator).assignment
            } catch (e: TooManyAssignmentsException) {
                ColabNotification.showErrorMessage(null, JupyterColabBundle.message("error.too.many.assignments"))
                throw e
            } catch (e: InsufficientQuotaException) {
                ColabNotification.showErrorMessage(null, JupyterColabBundle.message("error.insufficient.quota"))
                throw e
            } catch (e: DenylistedException) {
                ColabNotification.showErrorMessage(null, JupyterColabBundle.message("error.account.banned"))
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                thisLogger().error("Failed to assign server", t)
                throw t
            }

            // If the reply has no runtime proxy info, an IllegalStateException is thrown before
            // anything is stored or notified.
            val server = toAssignedServer(
                server = ColabJupyterServer(id, name, assignment.variant, assignment.accelerator),
                endpoint = assignment.endpoint,
                connectionInfo = assignment.runtimeProxyInfo ?: throw IllegalStateException("Missing runtime proxy info"),
                dateAssigned = Instant.now(),
            )

            storage.store(listOf(server))
            storage.refresh()

            notifyServersChanged(setOf(server), emptySet())

            server
        }
    }

    suspend fun refreshConnection(id: String): ColabAssignedServer {
        // Reloading first prunes servers no longer assigned remotely, so such an id ends in
        // NotFoundException below.
        getReloadedAssignedServers()
        val server = storage.get(id) ?: throw NotFoundException("Server is not assigned")
        val newConnectionInfo = client.refreshConnection(server.endpoint)

        // Id, name, variant, accelerator and the original assignment time carry over; only URL,
        // token and expiry change.
        val updatedServer = toAssignedServer(
            server = ColabJupyterServer(server.id, server.name, server.variant, server.accelerator),
            endpoint = server.endpoint,
            connectionInfo = newConnectionInfo,
            dateAssigned = server.dateAssigned,
        )

        storage.store(listOf(updatedServer))
        storage.refresh()

        return updatedServer
    }

    suspend fun unassignServer(server: ColabAssignedServer) {
        // An unknown or already removed id returns early with no remote calls.
        if (!storage.remove(server.id)) return
        storage.refresh()

        // Local removal and notification happen before any remote call, so a remote failure leaves
        // the server gone locally.
        notifyServersChanged(emptySet(), setOf(server))

        val baseUrl = server.connectionInformation.baseUrl.toString()
        val token = server.connectionInformation.token

        // Every open session is deleted with the server's base URL and token before the assignment
        // is released.
        val sessions = client.listSessions(baseUrl, token)
        for (session in sessions) {
            client.deleteSession(baseUrl, token, session.id)
        }

        client.unassign(server.endpoint)
    }


    private fun toAssignedServer(
        server: ColabJupyterServer,
        endpoint: String,
        connectionInfo: RuntimeProxyInfo,
        dateAssigned: Instant,
    ): ColabAssignedServer {
        // A linked map keeps the two headers in insertion order.
        val headers = linkedMapOf(
            "X-Colab-Runtime-Proxy-Token" to connectionInfo.token,
            "X-Colab-Client-Agent" to "intellij"
        )
        // Expiry counts from this call, so tokenExpiresInSeconds of 3600 gives one hour after now.
        return ColabAssignedServer(
            server.id,
            server.label,
            server.variant,
            server.accelerator,
            endpoint,
            ColabConnectionInformation(
                URI.create(connectionInfo.url),
                connectionInfo.token,
                Instant.now().plusSeconds(connectionInfo.tokenExpiresInSeconds),
                headers
            ),
            dateAssigned,
        )
    }
}
