package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Node

/**
 * Decides whether an HTML node that is only allowed under conditions may stay in the document.
 */
interface NodeValidator {
    fun isValid(node: Node): Boolean
}
