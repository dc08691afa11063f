// Stand-in for the notebook plug-in's coroutine launchers: background work and EDT work on the application's scope.
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job =
  ApplicationManager.getApplication().coroutineScope.launch(block = block)

fun launchEdt(block: suspend CoroutineScope.() -> Unit): Job =
  ApplicationManager.getApplication().coroutineScope.launch(Dispatchers.EDT, block = block)
