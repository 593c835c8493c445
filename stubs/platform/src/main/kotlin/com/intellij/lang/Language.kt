/*
 * Keeps each language in one map by id. The constructor adds a language only when its id is new.
 * The lookups first touch plain text and the file type manager before reading that map.
 */
package com.intellij.lang
// Stand-in for the IntelliJ Platform's Language: a plain host implementation, not the real platform.
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.ConcurrentHashMap

abstract class Language protected constructor(
    private val myID: String,
    private vararg val mimeTypes: String,
) : UserDataHolderBase() {
    init { registry.putIfAbsent(myID, this) }

    fun getID(): String = myID
    val id: String get() = myID
    open val displayName: String get() = myID
    open val associatedFileType: LanguageFileType?
        get() = com.intellij.openapi.fileTypes.FileTypeManager.getInstance().registeredFileTypes
            .filterIsInstance<LanguageFileType>().firstOrNull { it.language == this }
    open fun getMimeTypes(): Array<out String> = mimeTypes
    open val baseLanguage: Language? get() = null
    open val isCaseSensitive: Boolean get() = true
    fun isKindOf(another: Language): Boolean = this == another || baseLanguage?.isKindOf(another) == true
    override fun toString(): String = "Language: $myID"

    /** A language known to the host by id only (no parser behind it). */
    class Simple internal constructor(id: String, private val name: String) : Language(id) {
        override val displayName: String get() = name
    }

    companion object {
        private val registry = ConcurrentHashMap<String, Language>()

        @JvmField
        val ANY: Language = object : Language("") {
            override val displayName: String get() = "any"
        }

        @JvmStatic
        fun findLanguageByID(id: String?): Language? {
            if (id == null) return null
            com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE
            com.intellij.openapi.fileTypes.FileTypeManager.getInstance()
            return registry[id]
        }

        @JvmStatic
        fun getRegisteredLanguages(): Collection<Language> {
            com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE
            com.intellij.openapi.fileTypes.FileTypeManager.getInstance()
            return registry.values.filter { it !== ANY }
        }

        @JvmStatic
        fun <T : Language> findInstance(klass: Class<T>): T? = registry.values.filterIsInstance(klass).firstOrNull()

        /** Host helper: the language with this id, made if it does not exist yet. */
        @JvmStatic
        fun getOrCreate(id: String, displayName: String = id): Language =
            registry[id] ?: synchronized(registry) { registry[id] ?: Simple(id, displayName) }
    }
}
