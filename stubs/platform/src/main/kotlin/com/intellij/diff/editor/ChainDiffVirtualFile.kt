package com.intellij.diff.editor
// Stand-in for the IntelliJ Platform's ChainDiffVirtualFile: a file the editor area opens as a diff tab; not the real platform.
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.testFramework.LightVirtualFile

open class ChainDiffVirtualFile(val chain: SimpleDiffRequestChain, name: String) : LightVirtualFile(name)
