// Stand-in for the IDE platform's VirtualFile: a file by its path.
package com.intellij.openapi.vfs

open class VirtualFile(val path: String) {
  val name: String get() = path.substringAfterLast('/')
}
