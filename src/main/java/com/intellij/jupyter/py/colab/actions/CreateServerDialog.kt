/*
 * Builds the modal dialog that edits three caller-owned Refs: server name, selected descriptor and
 * auto-select flag. They are bound through the UI DSL, so values are written back when the dialog
 * is applied. Switching the server type regenerates the name only while it still looks generated
 * from the previous type's label.
 */
package com.intellij.jupyter.py.colab.actions

import com.intellij.jupyter.py.colab.JupyterColabBundle
import com.intellij.jupyter.py.colab.assignments.ColabServerDescriptor
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Ref
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

internal class CreateServerDialog(
  private val serverName: Ref<String>,
  private val availableDescriptors: List<ColabServerDescriptor>,
  private val selectedDescriptor: Ref<ColabServerDescriptor>,
  private val existingNames: Set<String>,
  private val selectAutomatically: Ref<Boolean>,
) : DialogWrapper(true) {
  init {
    title = JupyterColabBundle.message("dialog.create.colab.server.title")
    // init() builds the panel through createCenterPanel, so it runs here, after the constructor
    // properties are set.
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    row(JupyterColabBundle.message("dialog.create.colab.server.name.label")) {
      textField().focused().bindText(serverName::get, serverName::set)
    }
    row(JupyterColabBundle.message("dialog.create.colab.server.type.label")) {
      comboBox(availableDescriptors, SimpleListCellRenderer.create("") { it.label })
        .bindItem(selectedDescriptor::get) {
          val prevDescriptor = selectedDescriptor.get()!!
          // A null combo item falls back to the first descriptor.
          val newDescriptor = it ?: availableDescriptors.first()
          selectedDescriptor.set(newDescriptor)

          // For example, with previous label "Base", a name "Base" or "Base (2)" is replaced,
          // while a name the user typed, such as "my server", is kept.
          if (serverName.get() == prevDescriptor.label || serverName.get()?.startsWith(prevDescriptor.label + " (") == true) {
            // update name field to a new automatically generated one
            serverName.set(generateUniqueName(selectedDescriptor.get()!!.label, existingNames))
          }
        }
    }
    row {
      checkBox(JupyterColabBundle.message("dialog.create.colab.server.select.automatically"))
        .bindSelected(selectAutomatically::get, selectAutomatically::set)
    }
  }
}
