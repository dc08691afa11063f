// Stand-in for the IDE platform's PasswordSafe: credentials kept in memory.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

class PasswordSafe {
  /**
   * Nothing here outlives the process, unlike the IDE's PasswordSafe, which persists credentials
   * across restarts.
   */
  private val store = ConcurrentHashMap<CredentialAttributes, Credentials>()

  fun get(attributes: CredentialAttributes): Credentials? = store[attributes]

  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    if (credentials == null) store.remove(attributes) else store[attributes] = credentials
  }

  companion object {
    val instance: PasswordSafe = PasswordSafe()
  }
}
