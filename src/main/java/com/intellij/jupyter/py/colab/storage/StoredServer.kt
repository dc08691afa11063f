package com.intellij.jupyter.py.colab.storage

import com.intellij.jupyter.py.colab.client.Variant

/**
 * Persisted JSON shape of an assigned server; [dateAssigned] is in epoch milliseconds.
 */
data class StoredServer(
  val id: String,
  val label: String,
  val variant: Variant,
  val accelerator: String,
  val endpoint: String,
  val connectionInformation: StoredConnectionInfo,
  val dateAssigned: Long
)
