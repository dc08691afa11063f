// Stand-in for the IDE platform's credential store: an in-memory PasswordSafe.
package com.intellij.credentialStore

data class CredentialAttributes(val serviceName: String)

class Credentials(val userName: String?, private val password: String?) {
  fun getPasswordAsString(): String? = password
}
