// Stand-in for the TextMate bundle plugin's TextMateService: a plain host implementation, not the real platform.
package org.jetbrains.plugins.textmate

import org.jetbrains.plugins.textmate.language.TextMateLanguageDescriptor
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the grammars the host knows: file name extension (or exact file name) -> root scope name.
 * Bundles are registered with [registerGrammar]; the host ships none, so unknown names give null.
 */
class TextMateService {
    private val scopesByExtension = ConcurrentHashMap<String, String>()
    private val scopesByFileName = ConcurrentHashMap<String, String>()

    fun registerGrammar(scopeName: String, extensions: Collection<String>, fileNames: Collection<String> = emptyList()) {
        extensions.forEach { scopesByExtension[it.lowercase().removePrefix(".")] = scopeName }
        fileNames.forEach { scopesByFileName[it] = scopeName }
    }

    fun getLanguageDescriptorByFileName(fileName: CharSequence): TextMateLanguageDescriptor? {
        val name = fileName.toString()
        scopesByFileName[name]?.let { return TextMateLanguageDescriptor(it) }
        // the longest matching extension wins: "a.d.ts" tries "d.ts" before "ts"
        var dot = name.indexOf('.')
        while (dot >= 0) {
            scopesByExtension[name.substring(dot + 1).lowercase()]?.let { return TextMateLanguageDescriptor(it) }
            dot = name.indexOf('.', dot + 1)
        }
        return null
    }

    companion object {
        private val instance = TextMateService()

        @JvmStatic
        fun getInstance(): TextMateService = instance
    }
}
