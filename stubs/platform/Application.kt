// Stand-in for the IDE platform's application: app-level services created on first use, the EDT dispatcher.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext

class Application {
  /** The IDE is a desktop program. */
  val isHeadlessEnvironment: Boolean = false

  /** Where the host's background work runs. */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  private val services = HashMap<Class<*>, Any>()

  /** A service whose constructor takes a CoroutineScope gets one of its own. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services.getOrPut(serviceClass) {
      val constructor = serviceClass.declaredConstructors.single()
      if (constructor.parameterCount == 0) constructor.newInstance()
      else constructor.newInstance(CoroutineScope(SupervisorJob() + Dispatchers.Default))
    } as T
  }
}

object ApplicationManager {
  private val application = Application()

  fun getApplication(): Application = application
}

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing
