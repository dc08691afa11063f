// Stand-in for the IDE platform's background progress: runs the action in the caller's coroutine.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withBackgroundProgress(
  project: Project,
  title: String,
  cancellable: Boolean = true,
  action: suspend CoroutineScope.() -> T,
): T = coroutineScope(action)
