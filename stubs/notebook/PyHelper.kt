// Stand-in for the notebook plug-in's Python notebook check.
package com.intellij.jupyter.py.helper

import com.intellij.openapi.vfs.VirtualFile

fun VirtualFile.isPyNotebook(): Boolean = name.endsWith(".ipynb")
