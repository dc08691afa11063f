/*
 * Converts between ColabAssignedServer and the StoredServer form that ServerStorage writes as
 * JSON, and names the PasswordSafe entry both sides use. On the way to storage, Instants become
 * epoch milliseconds and the base URI becomes a string; reading back parses them again. The
 * JvmName sets the JVM class that these top-level members compile into.
 */
@file:JvmName("ServerStorageKt")

package com.intellij.jupyter.py.colab.storage

import com.intellij.jupyter.py.colab.assignments.ColabAssignedServer
import com.intellij.jupyter.py.colab.assignments.ColabConnectionInformation
import java.net.URI
import java.time.Instant

/**
 * ServerStorage reads and writes only this entry, so changing the name leaves previously saved
 * servers unread.
 */
internal const val ASSIGNED_SERVERS_KEY = "colab.assigned_servers"

/**
 * Stored label becomes name, and missing headers become an empty map; URI.create throws if the
 * stored URL is not a valid URI.
 */
internal fun StoredServer.toAssignedServer(): ColabAssignedServer {
  return ColabAssignedServer(
    id = id,
    name = label,
    variant = variant,
    accelerator = accelerator,
    endpoint = endpoint,
    connectionInformation = ColabConnectionInformation(
      baseUrl = URI.create(connectionInformation.baseUrl),
      token = connectionInformation.token,
      tokenExpiry = Instant.ofEpochMilli(connectionInformation.tokenExpiry),
      headers = connectionInformation.headers ?: emptyMap()

    ),
    dateAssigned = Instant.ofEpochMilli(dateAssigned)
  )
}

/**
 * toEpochMilli drops sub-millisecond precision, so a round trip restores Instants only to the
 * millisecond.
 */
internal fun ColabAssignedServer.toStoredServer(): StoredServer {
  return StoredServer(
    id = id,
    label = name,
    variant = variant,
    accelerator = accelerator,
    endpoint = endpoint,
    connectionInformation = StoredConnectionInfo(
      baseUrl = connectionInformation.baseUrl.toString(),
      token = connectionInformation.token,
      tokenExpiry = connectionInformation.tokenExpiry.toEpochMilli(),
      headers = connectionInformation.headers
    ),
    dateAssigned = dateAssigned.toEpochMilli()
  )
}
