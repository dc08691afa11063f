// Stand-in for the notebook plug-in's action helpers: the notebook of the editor an action is invoked from.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent

val AnActionEvent.notebookFile: BackedNotebookVirtualFile? get() = file as? BackedNotebookVirtualFile
