// Stand-in for the notebook plug-in's files that live on a Jupyter server.
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.openapi.vfs.VirtualFile

class JupyterRemoteVirtualFile(path: String) : VirtualFile(path)
