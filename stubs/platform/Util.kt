// Stand-in for the IDE platform's com.intellij.openapi.util: Disposer and Ref.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) { children.getOrPut(parent) { mutableListOf() } += child }
  }

  /**
   * Nothing is marked as disposed here, so repeat calls dispose again, unlike the platform's
   * Disposer.
   */
  fun dispose(disposable: Disposable) {
    synchronized(this) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}

class Ref<T>(private var value: T) {
  fun get(): T = value
  fun set(value: T) {
    this.value = value
  }
}
