// Stand-in for the IntelliJ Platform's PsiTreeUtil: a plain host implementation, not the real platform.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Walks the plain PSI tree through PsiElement.parent / children. */
object PsiTreeUtil {
    @JvmStatic
    @JvmOverloads
    fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? {
        // A strict lookup that starts at a PsiFile climbs to its directory here, so asking for
        // PsiDirectory finds it, whereas the platform returns null for a file when strict is on.
        var e = if (strict) element?.parent else element
        while (e != null) {
            if (aClass.isInstance(e)) return aClass.cast(e)
            if (e is PsiFile) return null
            e = e.parent
        }
        return null
    }

    @JvmStatic
    fun <T : PsiElement> getChildrenOfType(element: PsiElement?, aClass: Class<T>): Array<T>? {
        val list = element?.children?.filter { aClass.isInstance(it) } ?: return null
        if (list.isEmpty()) return null
        @Suppress("UNCHECKED_CAST")
        val arr = java.lang.reflect.Array.newInstance(aClass, list.size) as Array<T>
        list.forEachIndexed { i, e -> arr[i] = aClass.cast(e) }
        return arr
    }

    @JvmStatic
    fun <T : PsiElement> getChildOfType(element: PsiElement?, aClass: Class<T>): T? =
        element?.children?.firstOrNull { aClass.isInstance(it) }?.let { aClass.cast(it) }

    @JvmStatic
    fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> {
        val out = ArrayList<T>()
        fun walk(e: PsiElement) { for (c in e.children) { if (aClass.isInstance(c)) out.add(aClass.cast(c)); walk(c) } }
        element?.let { walk(it) }
        return out
    }

    @JvmStatic
    fun isAncestor(ancestor: PsiElement?, element: PsiElement, strict: Boolean): Boolean {
        var e: PsiElement? = if (strict) element.parent else element
        while (e != null) { if (e == ancestor) return true; e = e.parent }
        return false
    }
}
