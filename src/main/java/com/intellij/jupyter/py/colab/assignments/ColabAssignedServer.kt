package com.intellij.jupyter.py.colab.assignments

import com.intellij.jupyter.core.jupyter.connections.server.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.py.colab.client.Variant
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.net.URI
import java.time.Instant

/**
 * A Colab server assigned to the signed-in account; equal by [id] whatever its current connection.
 */
data class ColabAssignedServer(
    val id: String,
    override val name: String,
    val variant: Variant,
    val accelerator: String,
    val endpoint: String,
    val connectionInformation: ColabConnectionInformation,
    val dateAssigned: Instant,
) : JupyterServerConfig {
    fun getConnectionParameters(project: Project, file: VirtualFile): JupyterConnectionParameters =
        JupyterConnectionParameters(connectionInformation.baseUrl, connectionInformation.token, connectionInformation.headers)

    override fun equals(other: Any?): Boolean = other is ColabAssignedServer && other.id == id

    override fun hashCode(): Int = id.hashCode()
}

/** How the runtime proxy of an assigned server is reached; [headers] go with every request to it. */
data class ColabConnectionInformation(
    val baseUrl: URI,
    val token: String,
    val tokenExpiry: Instant,
    val headers: Map<String, String>,
)

data class ColabJupyterServer(val id: String, val label: String, val variant: Variant, val accelerator: String)

/** A type of server that can be assigned. */
data class ColabServerDescriptor(val label: String, val variant: Variant, val accelerator: String)

val DEFAULT_CPU_SERVER: ColabServerDescriptor = ColabServerDescriptor("Colab CPU", Variant.DEFAULT, "NONE")
