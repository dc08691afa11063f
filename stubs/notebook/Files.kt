// Stand-in for the notebook plug-in's notebook files: the editor's file backed by the notebook on disk.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.vfs.VirtualFile

class BackedNotebookVirtualFile(val file: VirtualFile) : VirtualFile(file.path)
