// Stand-in for the IDE platform's action system: actions, their events and presentations, groups, the action registry.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class Presentation(var text: String?, var icon: Icon?) {
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) {
      isEnabled = value
      isVisible = value
    }
}

/** [file] is the file of the editor that the action is invoked from. */
class AnActionEvent(val project: Project?, val presentation: Presentation, val file: VirtualFile?)

abstract class AnAction(var templateText: String? = null, val icon: Icon? = null) {
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

open class DefaultActionGroup : AnAction() {
  var isPopup: Boolean = true
  open fun getChildren(e: AnActionEvent?): Array<AnAction> = emptyArray()
  override fun actionPerformed(e: AnActionEvent) {}
}

class Separator(text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    fun create(text: String? = null) = Separator(text)
  }
}

class ActionManager {
  private val actions = HashMap<String, AnAction>()

  fun registerAction(id: String, action: AnAction) {
    actions[id] = action
  }

  /**
   * An unregistered id throws NoSuchElementException in this stub, unlike the platform's
   * ActionManager, which returns null.
   */
  fun getAction(id: String): AnAction = actions.getValue(id)

  companion object {
    private val instance = ActionManager()
    fun getInstance(): ActionManager = instance
  }
}
