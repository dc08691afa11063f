/*
 * Persisted connection details, with the URL as text and the expiry in epoch milliseconds.
 */
package com.intellij.jupyter.py.colab.storage

data class StoredConnectionInfo(
  val baseUrl: String,
  val token: String,
  val tokenExpiry: Long,
  val headers: Map<String, String>?
)
