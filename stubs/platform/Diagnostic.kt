// Stand-in for the IDE platform's logger: prints to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun warn(message: String, t: Throwable? = null) = System.err.println("WARN [$category] $message ${t ?: ""}")
  fun error(message: String, t: Throwable? = null) = System.err.println("ERROR [$category] $message ${t ?: ""}")
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger(T::class.java.name)
