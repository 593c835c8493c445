package com.github.cyvotia.context.references.components

/** Which input a reference chip belongs to; decides which removal listener hears about it. */
enum class ReferenceType {
    AGENT,
    CHAT,
}
