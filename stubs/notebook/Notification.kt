// Stand-in for the notebook plug-in's notifications: each one is recorded and printed.
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object JupyterNotification {
  val shown: MutableList<String> = CopyOnWriteArrayList()

  fun showErrorDialog(project: Project?, t: Throwable) = showError(project, "Error", t.message ?: t.toString())

  fun showError(project: Project?, title: String, message: String) {
    shown += message
    println("[notification] $title: $message")
  }
}
