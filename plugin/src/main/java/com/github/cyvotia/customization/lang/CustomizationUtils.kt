/*
 * Walks the YAML PSI tree to hand each top-level key/value pair to a callback, and only does so
 * while the YAML plugin is enabled. The descent goes file, then documents, then mappings, then
 * key/value pairs, one level per recursive call, and the current element class picks the next
 * level. Each public entry point checks the plugin through a fresh PluginService on every call.
 */
package com.github.cyvotia.customization.lang

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.PluginService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.isMarkdownPluginEnabled
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.isYamlPluginEnabled
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping

// True when both the Markdown and the YAML plugins are enabled
internal val areDependenciesReady: Boolean
    get() {
        val pluginService = PluginService()
        return isMarkdownPluginEnabled(pluginService) && isYamlPluginEnabled(pluginService)
    }

/**
 * The inner call resolves to the single-parameter overload because the lambda takes one argument,
 * and it passes each pair's keyText along with the pair.
 */
internal fun PsiElement.visitYAMLTopLevelKeyPairs(visitor: (String, YAMLKeyValue) -> Unit) {
    val pluginService = PluginService()
    if (isYamlPluginEnabled(pluginService)) {
        visitYAMLTopLevelKeyPairs { pair -> visitor(pair.keyText, pair) }
    }
}

internal fun PsiElement.visitYAMLTopLevelKeyPairs(visitor: (YAMLKeyValue) -> Unit) {
    val pluginService = PluginService()
    if (isYamlPluginEnabled(pluginService)) {
        // Starts from this element alone, using its runtime class. If that class is not a
        // YAMLFile, YAMLDocument or YAMLMapping (for example a YAMLKeyValue), nothing is visited.
        visitYAMLTopLevelKeyPairs(listOf(this), this::class, visitor)
    }
}

/**
 * Each tail call descends one level. A file holding two documents separated by --- yields both
 * documents, then each document's mapping, then every pair from both. A document whose root is not
 * a mapping yields no YAMLMapping child and drops out.
 */
private tailrec fun visitYAMLTopLevelKeyPairs(elements: List<PsiElement>, clazz: KClass<out PsiElement>, visitor: (YAMLKeyValue) -> Unit) {
    if (elements.isEmpty()) {
        return
    }

    // getChildrenOfType gives null when nothing matches, and orEmpty turns that into an empty
    // list, which ends the recursion at the isEmpty check.
    if (clazz.isSubclassOf(YAMLFile::class)) {
        visitYAMLTopLevelKeyPairs(
            elements.flatMap { PsiTreeUtil.getChildrenOfType(it, YAMLDocument::class.java)?.toList().orEmpty() },
            YAMLDocument::class,
            visitor
        )
    } else if (clazz.isSubclassOf(YAMLDocument::class)) {
        visitYAMLTopLevelKeyPairs(
            elements.flatMap { PsiTreeUtil.getChildrenOfType(it, YAMLMapping::class.java)?.toList().orEmpty() },
            YAMLMapping::class,
            visitor
        )
    } else if (clazz.isSubclassOf(YAMLMapping::class)) {
        // Only direct children of the mapping are collected, so nested keys are never visited.
        elements
            .flatMap { PsiTreeUtil.getChildrenOfType(it, YAMLKeyValue::class.java)?.toList().orEmpty() }
            .forEach(visitor)
    }
}
