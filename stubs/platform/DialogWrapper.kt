// Stand-in for the IDE platform's DialogWrapper: a Swing dialog where there is a display; where there is none,
// showAndGet lets [typeIn] fill the panel, applies its bound values and returns true.
package com.intellij.openapi.ui

import com.intellij.ui.dsl.builder.DialogPanel
import java.awt.GraphicsEnvironment
import javax.swing.JComponent
import javax.swing.JOptionPane

abstract class DialogWrapper(canBeParent: Boolean) {
  var title: String = ""
  private lateinit var centerPanel: JComponent

  protected fun init() {
    centerPanel = createCenterPanel()
  }

  protected abstract fun createCenterPanel(): JComponent

  fun showAndGet(): Boolean {
    val ok = if (GraphicsEnvironment.isHeadless()) true.also { typeIn(centerPanel) }
             else JOptionPane.showConfirmDialog(null, centerPanel, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION
    if (ok) (centerPanel as? DialogPanel)?.apply()
    return ok
  }

  companion object {
    var typeIn: (JComponent) -> Unit = {}
  }
}
