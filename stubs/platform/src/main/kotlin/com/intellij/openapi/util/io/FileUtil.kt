// Stand-in for the IntelliJ Platform's FileUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
    @JvmStatic
    fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

    @JvmStatic
    fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar).replace('\\', File.separatorChar)

    @JvmStatic
    fun isAbsolute(path: String): Boolean = File(path).isAbsolute || path.startsWith("/")

    @JvmStatic
    fun join(vararg parts: String): String = parts.joinToString(File.separator)

    @JvmStatic
    fun getRelativePath(base: String, file: String, separator: Char): String? {
        val b = toSystemIndependentName(base).trimEnd('/')
        val f = toSystemIndependentName(file)
        return if (f == b) "" else if (f.startsWith("$b/")) f.substring(b.length + 1).replace('/', separator) else null
    }

    @JvmStatic
    fun getRelativePath(base: File, file: File): String? = getRelativePath(base.absolutePath, file.absolutePath, File.separatorChar)

    @JvmStatic
    fun getNameWithoutExtension(name: String): String = name.substringBeforeLast('.')

    @JvmStatic
    fun getExtension(name: String): String = FileUtilRt.getExtension(name)

    @JvmStatic
    fun delete(file: File): Boolean = file.deleteRecursively()

    @JvmStatic
    fun createDirectory(dir: File): Boolean = dir.isDirectory || dir.mkdirs()

    @JvmStatic
    fun loadFile(file: File): String = file.readText()

    @JvmStatic
    fun writeToFile(file: File, text: String) { file.parentFile?.mkdirs(); file.writeText(text) }

    /**
     * Compares case-sensitively on every OS and leaves . and .. segments as they are, while the
     * platform's pathsEqual canonicalizes both paths and follows the file system's case
     * sensitivity.
     */
    @JvmStatic
    fun pathsEqual(a: String?, b: String?): Boolean = a != null && b != null && toSystemIndependentName(a).trimEnd('/') == toSystemIndependentName(b).trimEnd('/')

    @JvmStatic
    fun isAncestor(ancestor: String, file: String, strict: Boolean): Boolean {
        val a = toSystemIndependentName(ancestor).trimEnd('/')
        val f = toSystemIndependentName(file).trimEnd('/')
        return if (f == a) !strict else f.startsWith("$a/")
    }

    @JvmStatic
    fun getTempDirectory(): String = System.getProperty("java.io.tmpdir")
}
