package com.github.cyvotia.github.feature

/** A link shown in a feature tooltip. */
data class Link(val text: String, val url: String)
