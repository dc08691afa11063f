// Stand-in for the IDE platform's Project and DumbAwareAction.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

/**
 * The platform's Project is an interface the IDE implements; here it is a plain class made from a
 * name.
 */
class Project(val name: String)

abstract class DumbAwareAction(text: String? = null, icon: Icon? = null) : AnAction(text, icon) {
  companion object {
    fun create(text: String, icon: Icon? = null, perform: (AnActionEvent) -> Unit): DumbAwareAction =
      object : DumbAwareAction(text, icon) {
        override fun actionPerformed(e: AnActionEvent) = perform(e)
      }
  }
}
