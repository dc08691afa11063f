// Stand-in for the IDE platform's icon set: the icons the plug-in shows.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  object Actions {
    val Checked: Icon = ImageIcon()
  }
}
