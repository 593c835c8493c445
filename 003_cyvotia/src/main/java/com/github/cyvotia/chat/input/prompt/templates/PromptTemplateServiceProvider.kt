/*
 * Lazily builds one PromptTemplateServiceCompanion on the first get; locking on the object stops
 * concurrent first calls from creating two.
 */
package com.github.cyvotia.chat.input.prompt.templates

object PromptTemplateServiceProvider {
    private var instance: PromptTemplateService? = null
    fun get(): PromptTemplateService {
        return synchronized(this) {
            instance ?: PromptTemplateServiceCompanion().also {
                instance = it
            }
        }
    }
}
