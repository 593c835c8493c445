package com.intellij.openapi.fileTypes
// Stand-in for the IntelliJ Platform's FileTypeManager: a plain host implementation, not the real platform.
// File types come from a fixed table of extensions; each names a language known by id.
import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

abstract class FileTypeManager : FileTypeRegistry() {
    abstract fun getIgnoredFilesList(): String
    abstract fun isFileIgnored(name: String): Boolean
    abstract fun getAssociatedExtensions(type: FileType): Array<String>

    /** A file type for a language of the host's fixed table. */
    class HostLanguageFileType internal constructor(
        language: Language, override val name: String, override val description: String, override val defaultExtension: String,
    ) : LanguageFileType(language)

    private class Impl : FileTypeManager() {
        private val byExtension = LinkedHashMap<String, FileType>()
        private val byFileName = HashMap<String, FileType>()
        private val all = ArrayList<FileType>()
        private val ignored = listOf(".git", ".svn", ".hg", ".DS_Store", "__pycache__", "node_modules", ".idea_stand_in_tmp")

        // Types and extensions are fixed at construction and nothing registers more, unlike the
        // platform, where plugins add file types and users change extension associations.
        init {
            all += PlainTextFileType.INSTANCE
            all += UnknownFileType.INSTANCE
            for (e in PlainTextFileType.INSTANCE.defaultExtension.split(';')) byExtension[e] = PlainTextFileType.INSTANCE
            byExtension["log"] = PlainTextFileType.INSTANCE
            fun lang(id: String, display: String, typeName: String, vararg extensions: String) {
                val language = Language.getOrCreate(id, display)
                val type = HostLanguageFileType(language, typeName, display, extensions.first())
                all += type
                for (e in extensions) byExtension[e.lowercase()] = type
            }
            // the bundled YAML and Markdown plugins' languages (their PSI is parsed by the host)
            org.jetbrains.yaml.YAMLLanguage.INSTANCE; org.intellij.plugins.markdown.lang.MarkdownLanguage.INSTANCE
            lang("JAVA", "Java", "JAVA", "java")
            lang("kotlin", "Kotlin", "Kotlin", "kt", "kts")
            lang("Python", "Python", "Python", "py", "pyi")
            lang("JavaScript", "JavaScript", "JavaScript", "js", "mjs", "cjs", "jsx")
            lang("TypeScript", "TypeScript", "TypeScript", "ts", "tsx")
            lang("JSON", "JSON", "JSON", "json", "jsonc")
            lang("yaml", "YAML", "YAML", "yaml", "yml")
            lang("XML", "XML", "XML", "xml", "xsd", "svg")
            lang("HTML", "HTML", "HTML", "html", "htm")
            lang("CSS", "CSS", "CSS", "css", "scss", "less")
            lang("Markdown", "Markdown", "Markdown", "md", "markdown")
            lang("Shell Script", "Shell Script", "Shell Script", "sh", "bash", "zsh")
            lang("Go", "Go", "Go", "go")
            lang("Rust", "Rust", "Rust", "rs")
            lang("ObjectiveC", "C/C++", "ObjectiveC", "c", "h", "cpp", "hpp", "cc", "cxx", "m", "mm")
            lang("C#", "C#", "C#", "cs")
            lang("Ruby", "Ruby", "Ruby", "rb")
            lang("PHP", "PHP", "PHP", "php")
            lang("Groovy", "Groovy", "Groovy", "groovy", "gradle")
            lang("Scala", "Scala", "Scala", "scala")
            lang("SQL", "SQL", "SQL", "sql")
            lang("Properties", "Properties", "Properties", "properties")
            lang("TOML", "TOML", "TOML", "toml")
            lang("Dockerfile", "Dockerfile", "Dockerfile", "dockerfile")
            lang("Swift", "Swift", "Swift", "swift")
            lang("Dart", "Dart", "Dart", "dart")
            lang("Lua", "Lua", "Lua", "lua")
            lang("Jupyter", "Jupyter", "Jupyter", "ipynb")
            byFileName["dockerfile"] = byExtension["dockerfile"]!!
            byFileName["makefile"] = PlainTextFileType.INSTANCE
            byFileName[".gitignore"] = PlainTextFileType.INSTANCE
            for (e in listOf("png", "jpg", "jpeg", "gif", "bmp", "ico", "jar", "zip", "class", "exe", "dll", "so", "pdf", "bin"))
                byExtension[e] = UnknownFileType.INSTANCE
        }

        // Only the file name decides the type here: a name without a dot is plain text and an
        // unlisted extension is unknown. The platform can also detect a type from the file's
        // contents.
        override fun getFileTypeByFile(file: VirtualFile): FileType {
            if (file is LightVirtualFile) file.getAssignedFileType()?.let { return it }
            return getFileTypeByFileName(file.name)
        }

        override fun getFileTypeByFileName(fileName: String): FileType {
            byFileName[fileName.lowercase()]?.let { return it }
            val dot = fileName.lastIndexOf('.')
            if (dot < 0) return PlainTextFileType.INSTANCE
            return getFileTypeByExtension(fileName.substring(dot + 1))
        }

        override fun getFileTypeByExtension(extension: String): FileType =
            byExtension[extension.lowercase()] ?: if (extension.isEmpty()) PlainTextFileType.INSTANCE else UnknownFileType.INSTANCE

        override fun findFileTypeByName(fileTypeName: String): FileType? = all.firstOrNull { it.name == fileTypeName }
        override fun isFileIgnored(file: VirtualFile): Boolean = isFileIgnored(file.name)
        // This is an exact match against the fixed list, so "x.pyc" never matches. The platform
        // reads its ignore list from settings and matches names against patterns that may use
        // wildcards.
        override fun isFileIgnored(name: String): Boolean = name in ignored
        override fun getIgnoredFilesList(): String = ignored.joinToString(";")
        override val registeredFileTypes: Array<FileType> get() = all.toTypedArray()
        override fun getAssociatedExtensions(type: FileType): Array<String> =
            byExtension.filterValues { it == type }.keys.toTypedArray()
    }

    companion object {
        private val theInstance: FileTypeManager by lazy { Impl() }
        @JvmStatic fun getInstance(): FileTypeManager = theInstance
    }
}
