// Stand-in for the IDE platform's Disposable and Disposer: a tree of disposables, children disposed first.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()

  interface Default : Disposable {
    override fun dispose() {}
  }
}
