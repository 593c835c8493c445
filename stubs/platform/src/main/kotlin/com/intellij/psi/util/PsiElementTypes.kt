// Stand-in for the IntelliJ Platform's PsiElement.elementType: a plain host implementation, not the real platform.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.HostTreeElement
import com.intellij.psi.tree.IElementType

/** The node type of a parsed element; null for files, directories and other elements without a syntax node. */
val PsiElement.elementType: IElementType? get() = (this as? HostTreeElement)?.elementType
