/*
 * Keeps the list of assigned Colab servers as one JSON array, stored as the password of a single
 * PasswordSafe entry, and answers reads from an in-memory cache. refresh decodes that entry into
 * the cache, or empties the cache when the user is not signed in. listCached and get read only the
 * cache and never load it. store, remove and clear rewrite the entry and reset the cache to null,
 * so reads return empty until refresh runs again; in a headless environment they write nothing.
 */
package com.intellij.jupyter.py.colab.storage

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.jupyter.py.colab.assignments.ColabAssignedServer
import com.intellij.jupyter.py.colab.auth.GoogleOAuthService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant

class ServerStorage: Disposable.Default {
  private val objectMapper: ObjectMapper = jacksonObjectMapper()
  /**
   * Null means not loaded or invalidated, and empty means signed out or nothing stored; listCached
   * treats both as an empty list. Volatile because refresh may set it from a coroutine on another
   * thread.
   */
  @Volatile
  private var cache: List<ColabAssignedServer>? = null

  /**
   * List all Servers in the cache and will not attempt to fetch servers if the cache is empty.
   */
  fun listCached(): List<ColabAssignedServer> {
    return cache ?: emptyList()
  }

  /**
   * Reloads the servers from the credential safe and lists them.
   */
  suspend fun refreshAndListServers(): List<ColabAssignedServer> {
    refresh()
    return listCached()
  }

  /**
   * Reloads the cached servers from the credential safe.
   * If the user is not signed in, the cache is set to an empty list.
   */
  suspend fun refresh() {
    if (!GoogleOAuthService.getInstance().isSingIn()) {
      cache = emptyList()
      return
    }
    // The credential store read runs on the IO dispatcher so the calling coroutine's thread is not
    // held during it.
    val credentials = withContext(Dispatchers.IO) {
      PasswordSafe.instance.get(createCredentialAttributes())
    }
    val serversJson = credentials?.getPasswordAsString()
    val servers = if (serversJson != null) {
      // A parse failure propagates to the caller and leaves the previous cache in place.
      val storedServers = objectMapper.readValue(serversJson, object : TypeReference<List<StoredServer>>() {})
      storedServers.map(StoredServer::toAssignedServer)
    } else emptyList()
    cache = servers
  }

  fun get(id: String): ColabAssignedServer? {
    return listCached().firstOrNull { it.id == id }
  }

  fun store(servers: List<ColabAssignedServer>) {
    if (ApplicationManager.getApplication().isHeadlessEnvironment) return
    val credentials = PasswordSafe.instance.get(createCredentialAttributes())
    val existingServersJson = credentials?.getPasswordAsString()

    // Merges rather than replaces: stored servers absent from the argument are kept, and incoming
    // servers overwrite entries with the same id.
    val serversById = mapServersById(existingServersJson).toMutableMap()
    for (server in servers) {
      // Preserve Assigned Date
      val dateAssigned = serversById[server.id]
        ?.let { Instant.ofEpochMilli(it.dateAssigned) }
        ?: server.dateAssigned

      // For example, if id "a" is stored with dateAssigned 1000 ms and arrives with 5000 ms, the
      // saved entry keeps 1000 ms while every other field comes from the incoming server.
      val updatedServer = server.copy(
        dateAssigned = dateAssigned
      )
      serversById[server.id] = updatedServer.toStoredServer()
    }
    // The old JSON is passed along so an unchanged list is not written again.
    storeServers(serversById.values.toList(), existingServersJson)
  }

  fun remove(serverId: String): Boolean {
    if (ApplicationManager.getApplication().isHeadlessEnvironment) return false

    val credentials = PasswordSafe.instance.get(createCredentialAttributes())
    val existingServersJson = credentials?.getPasswordAsString()

    val serversById = mapServersById(existingServersJson).toMutableMap()
    // An unknown id returns false without touching the store or the cache.
    serversById.remove(serverId) ?: return false

    storeServers(serversById.values.toList(), existingServersJson)
    return true
  }

  fun clear() {
    if (ApplicationManager.getApplication().isHeadlessEnvironment) return

    PasswordSafe.instance.set(createCredentialAttributes(), null)
    cache = null
  }

  private fun storeServers(servers: List<StoredServer>, existingServersJson: String?) {
    if (ApplicationManager.getApplication().isHeadlessEnvironment) return

    // Sorting by id makes the JSON independent of map order, so the comparison below reliably
    // detects unchanged content.
    val serversSorted = servers.sortedBy(StoredServer::id)
    val newServersJson = objectMapper.writeValueAsString(serversSorted)
    if (newServersJson == existingServersJson) return
    val credentials = Credentials(null, newServersJson)
    PasswordSafe.instance.set(createCredentialAttributes(), credentials)
    // Forces the next refresh to reread the entry; until then listCached returns empty.
    cache = null
  }

  private fun mapServersById(json: String?): Map<String, StoredServer> {
    // Null means no entry has been stored yet.
    if (json == null) return emptyMap()
    val servers = objectMapper.readValue(json, object : TypeReference<List<StoredServer>>() {})
    return servers.associateBy(StoredServer::id)
  }

  private fun createCredentialAttributes(): CredentialAttributes = CredentialAttributes(ASSIGNED_SERVERS_KEY)
}
