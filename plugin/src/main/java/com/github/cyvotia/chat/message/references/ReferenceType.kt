/*
 * Kinds of chat reference; ChatReferencesListPanel renders only FILE entries.
 */
package com.github.cyvotia.chat.message.references

enum class ReferenceType {
    FILE,
    LABEL
}
