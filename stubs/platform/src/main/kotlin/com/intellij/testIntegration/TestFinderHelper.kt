// Stand-in for the IntelliJ Platform's TestFinderHelper: a plain host implementation, not the real platform.
package com.intellij.testIntegration

import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

/**
 * Pairs sources and tests by file name, as a naming convention does: `Foo.kt` <-> `FooTest.kt` / `FooTests.kt` /
 * `TestFoo.kt` / `test_foo.py` / `foo_test.go` / `foo.test.ts` / `foo.spec.ts`, searched in the project's content.
 */
object TestFinderHelper {
    private fun baseName(file: VirtualFile): String = file.nameWithoutExtension

    private fun testNamesFor(source: String): Set<String> =
        setOf("${source}Test", "${source}Tests", "Test$source", "test_$source", "${source}_test", "$source.test", "$source.spec")

    private fun sourceNameOf(test: String): String? {
        val suffixes = listOf("Tests", "Test", "_test", ".test", ".spec")
        suffixes.firstOrNull { test.endsWith(it) && test.length > it.length }?.let { return test.removeSuffix(it) }
        listOf("test_", "Test").firstOrNull { test.startsWith(it) && test.length > it.length }?.let { return test.removePrefix(it) }
        return null
    }

    /**
     * Unlike the platform's TestFinderHelper, which asks the registered TestFinder extensions,
     * this stub goes by file names alone, and it also counts any file whose path contains /test/
     * or /tests/ as a test.
     */
    @JvmStatic
    fun isTest(element: PsiElement): Boolean {
        val file = element.containingFile?.virtualFile ?: return false
        return sourceNameOf(baseName(file)) != null || file.path.contains("/test/") || file.path.contains("/tests/")
    }

    private fun findByNames(element: PsiElement, names: Set<String>): Collection<PsiElement> {
        val project = element.project
        val own = element.containingFile?.virtualFile
        val manager = PsiManager.getInstance(project)
        val found = ArrayList<PsiElement>()
        ProjectFileIndex.getInstance(project).iterateContent({ file ->
            if (!file.isDirectory && file != own && baseName(file) in names) manager.findFile(file)?.let { found.add(it) }
            true
        })
        return found
    }

    @JvmStatic
    fun findTestsForClass(element: PsiElement): Collection<PsiElement> {
        val file = element.containingFile?.virtualFile ?: return emptyList()
        return findByNames(element, testNamesFor(baseName(file)))
    }

    @JvmStatic
    fun findClassesForTest(element: PsiElement): Collection<PsiElement> {
        val file = element.containingFile?.virtualFile ?: return emptyList()
        val source = sourceNameOf(baseName(file)) ?: return emptyList()
        return findByNames(element, setOf(source))
    }
}
