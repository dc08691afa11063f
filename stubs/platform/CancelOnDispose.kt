// Stand-in for the IDE platform's com.intellij.util.cancelOnDispose.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job

fun Job.cancelOnDispose(disposable: Disposable) = Disposer.register(disposable) { cancel() }
