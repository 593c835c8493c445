package com.github.cyvotia.agent.util

import java.awt.Component
import java.awt.Container
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.awt.event.ContainerListener
import java.awt.event.MouseListener

/**
 * Utility class to attach mouse listener to all components in a component tree.
 *
 * Components added to or removed from a container in the tree later on get the listener
 * attached or detached as well.
 *
 * @param mouseListener the mouse listener to attach
 */
class RecursiveMouseListenerSupport(private val mouseListener: MouseListener) {
	/**
	 * Reacts to later changes in the tree, so children added or removed after install get the
	 * listener attached or detached.
	 */
	private val containerListener = object : ContainerAdapter() {
		override fun componentAdded(e: ContainerEvent) {
			e.child?.let { install(it) }
		}

		override fun componentRemoved(e: ContainerEvent) {
			e.child?.let { uninstall(it) }
		}
	}

	fun install(c: Component) {
		// The contains checks make install idempotent, so a repeated install never registers a
		// listener twice.
		if (!c.getMouseListeners().contains(mouseListener))
			c.addMouseListener(mouseListener)
		if (c is Container) {
			c.getComponents().forEach { install(it) }
			if (!c.containerListeners.contains(containerListener))
				c.addContainerListener(containerListener)
		}
	}

	fun uninstall(c: Component) {
		c.removeMouseListener(mouseListener)
		if (c is Container) {
			// Detached before recursing, so removing children during uninstall fires no further
			// events here.
			c.removeContainerListener(containerListener)
			c.components.forEach { uninstall(it) }
		}
	}
}
