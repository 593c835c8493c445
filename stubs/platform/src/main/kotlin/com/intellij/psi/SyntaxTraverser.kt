// Stand-in for the IntelliJ Platform's SyntaxTraverser: a plain host implementation, not the real platform.
package com.intellij.psi

/** Walks a PSI tree through [PsiElement.children]. */
class SyntaxTraverser private constructor(private val root: PsiElement) {
    /** The root, then each child's subtree in order. */
    fun preOrderDfsTraversal(): Iterable<PsiElement> = Iterable {
        iterator {
            val stack = ArrayDeque<PsiElement>().apply { add(root) }
            while (stack.isNotEmpty()) {
                val e = stack.removeLast()
                yield(e)
                e.children.reversed().forEach { stack.addLast(it) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun psiTraverser(root: PsiElement): SyntaxTraverser = SyntaxTraverser(root)
    }
}
