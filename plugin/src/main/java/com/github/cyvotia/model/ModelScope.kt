/*
 * Names the places where a model can be used. It has fixed singleton scopes, and Unknown holds any
 * other name. fromName maps a string to its singleton, or to a new Unknown when nothing matches.
 * Equality and hashing use only the name, so Unknown("inline") equals Inline.
 */
package com.github.cyvotia.model

sealed class ModelScope(val name: String) {
    data object Completion : ModelScope("completion")
    data object Inline : ModelScope("inline")
    data object ChatPanel : ModelScope("chat-panel")
    data object EditPanel : ModelScope("edit-panel")
    data object AgentPanel : ModelScope("agent-panel")
    class Unknown(name: String) : ModelScope(name)

    companion object {
        fun fromName(name: String): ModelScope {
            return when (name) {
                Completion.name -> Completion
                Inline.name -> Inline
                ChatPanel.name -> ChatPanel
                EditPanel.name -> EditPanel
                AgentPanel.name -> AgentPanel
                else -> Unknown(name)
            }
        }
    }

    /**
     * Lets a scope be destructured, for example val (name) = scope gives its name.
     */
    operator fun component1(): String = name

    /**
     * Compares only names, even across subclasses, so that an Unknown made from a known name
     * matches its singleton.
     */
    final override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ModelScope) return false

        return name == other.name
    }

    final override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return when (this) {
            is Unknown -> "ModelScope(name='$name', unknown)"
            else -> "ModelScope(name='$name')"
        }
    }
}
