// Stand-in for the IDE platform's registry: keys that plugin.xml declares, each settable by a system property.
package com.intellij.openapi.util.registry

object Registry {
  private val defaults = HashMap<String, Boolean>()

  fun register(key: String, defaultValue: Boolean) {
    defaults[key] = defaultValue
  }

  fun `is`(key: String): Boolean = System.getProperty(key)?.toBoolean() ?: defaults[key] ?: false
}
