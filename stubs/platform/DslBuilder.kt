// Stand-in for the IDE platform's Kotlin UI DSL: rows of Swing components bound to getters and setters.
package com.intellij.ui.dsl.builder

import java.awt.GridLayout
import java.util.Vector
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.ListCellRenderer

class DialogPanel : JPanel(GridLayout(0, 2)) {
  internal val appliers = mutableListOf<() -> Unit>()

  /** Writes the components' values through the bound setters. */
  fun apply() = appliers.forEach { it() }
}

class Panel(private val dialogPanel: DialogPanel) {
  fun row(label: String = "", init: Row.() -> Unit) {
    dialogPanel.add(JLabel(label))
    Row(dialogPanel).init()
  }
}

class Row(private val dialogPanel: DialogPanel) {
  fun textField() = cell(JTextField())
  fun checkBox(text: String) = cell(JCheckBox(text))
  fun <T> comboBox(items: List<T>, renderer: ListCellRenderer<in T>) = cell(JComboBox(Vector(items)).also { it.renderer = renderer })
  private fun <C : JComponent> cell(component: C) = Cell(component, dialogPanel).also { dialogPanel.add(component) }
}

class Cell<C : JComponent>(val component: C, private val dialogPanel: DialogPanel) {
  /**
   * Does nothing in this stub, unlike the UI DSL, where it makes the component take focus when the
   * panel is shown.
   */
  fun focused() = this

  internal fun bind(reset: () -> Unit, apply: () -> Unit) = apply { reset(); dialogPanel.appliers += apply }
}

fun panel(init: Panel.() -> Unit) = DialogPanel().also { Panel(it).init() }

fun Cell<JTextField>.bindText(getter: () -> String, setter: (String) -> Unit) = bind({ component.text = getter() }) { setter(component.text) }

fun Cell<JCheckBox>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit) =
  bind({ component.isSelected = getter() }) { setter(component.isSelected) }

@Suppress("UNCHECKED_CAST")
fun <T> Cell<JComboBox<T>>.bindItem(getter: () -> T?, setter: (T?) -> Unit) =
  bind({ component.selectedItem = getter() }) { setter(component.selectedItem as T?) }
