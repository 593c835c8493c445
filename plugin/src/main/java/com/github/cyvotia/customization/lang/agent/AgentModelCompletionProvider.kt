/*
 * Offers the names of the models an agent file's model key may name: the agent-mode models the
 * model service knows, built-in ones by name and bring-your-own-key ones as "Name (Provider)", the
 * form ChatMode.parseModel splits again. The annotator checks model values against the same list.
 */
package com.github.cyvotia.customization.lang.agent

import com.github.cyvotia.model.CompositeModelService
import com.github.cyvotia.model.ModelScope
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.components.service
import com.intellij.util.ProcessingContext
import com.intellij.util.application

class AgentModelCompletionProvider : CompletionProvider<CompletionParameters>() {
    override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
        getAllModelNames().forEach { result.addElement(LookupElementBuilder.create(it)) }
    }

    companion object {
        fun getAllModelNames(): List<String> =
            application.service<CompositeModelService>().getModels()[ModelScope.AgentPanel].value.map { model ->
                if (model.isBYOK()) "${model.modelName} (${model.providerName})" else model.modelName
            }
    }
}
