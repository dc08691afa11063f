// Stand-in for the IDE platform's service declarations and lookup.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

inline fun <reified T : Any> Application.service(): T = getService(T::class.java)
