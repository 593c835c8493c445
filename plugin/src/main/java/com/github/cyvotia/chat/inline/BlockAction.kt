/*
 * Adapts a lambda into a Swing AbstractAction that passes each event, possibly null, to it.
 */
package com.github.cyvotia.chat.inline

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

class BlockAction(private val block: (e: ActionEvent?) -> Unit) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent?) = block(e)
}
