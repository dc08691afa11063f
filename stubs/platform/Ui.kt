// Stand-in for the IDE platform's SimpleListCellRenderer.
package com.intellij.ui

import javax.swing.DefaultListCellRenderer
import javax.swing.ListCellRenderer

object SimpleListCellRenderer {
  fun <T> create(nullValue: String, getText: (T) -> String): ListCellRenderer<T> {
    // Plain Swing rendering here; the platform's SimpleListCellRenderer is itself a JBLabel.
    val renderer = DefaultListCellRenderer()
    return ListCellRenderer { list, value, index, selected, focused ->
      renderer.getListCellRendererComponent(list, value?.let(getText) ?: nullValue, index, selected, focused)
    }
  }
}
