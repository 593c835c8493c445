/*
 * Identifies a chat model by one of three keys (id, family or name) and records whether it is a
 * built-in model or a BYOK model tied to a provider. Callers get an instance through forModel and
 * then one of the Builder's by* methods, which reads the matching field from the CopilotModel.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel

sealed class ModelId {
    /**
     * Stays null for BuiltIn ids; only the BYOK subclasses override it, with a required provider.
     */
    open val providerName: String? = null
    /**
     * The model identifier string.
     */
    abstract val model: String

    sealed class BYOK(override val model: String, override val providerName: String) : ModelId() {
        class ByFamily(val family: String, provider: String) : BYOK(family, provider)

        class ById(val id: String, provider: String) : BYOK(id, provider)

        class ByName(val name: String, provider: String) : BYOK(name, provider)
    }

    sealed class BuiltIn(override val model: String) : ModelId() {
        class ByFamily(val family: String) : BuiltIn(family)

        class ById(val id: String) : BuiltIn(id)

        class ByName(val name: String) : BuiltIn(name)
    }

    companion object {
        fun forModel(model: CopilotModel): Builder {
            return Builder(model)
        }
    }

    /**
     * Each method picks the BYOK or BuiltIn subclass from model.isBYOK. It throws
     * IllegalStateException when a BYOK model has a null providerName, so every BYOK id carries a
     * provider.
     */
    class Builder(private val model: CopilotModel) {
        fun byId(): ModelId {
            return if (model.isBYOK()) {
                ModelId.BYOK.ById(model.id, model.providerName ?: throw IllegalStateException("BYOK model '${model.id}' requires a non-null providerName, model: $model"))
            } else {
                ModelId.BuiltIn.ById(model.id)
            }
        }

        fun byFamily(): ModelId {
            return if (model.isBYOK()) {
                ModelId.BYOK.ByFamily(model.modelFamily, model.providerName ?: throw IllegalStateException("BYOK model '${model.id}' requires a non-null providerName, model: $model"))
            } else {
                ModelId.BuiltIn.ByFamily(model.modelFamily)
            }
        }

        fun byName(): ModelId {
            return if (model.isBYOK()) {
                ModelId.BYOK.ByName(model.modelName, model.providerName ?: throw IllegalStateException("BYOK model '${model.id}' requires a non-null providerName, model: $model"))
            } else {
                ModelId.BuiltIn.ByName(model.modelName)
            }
        }
    }
}
