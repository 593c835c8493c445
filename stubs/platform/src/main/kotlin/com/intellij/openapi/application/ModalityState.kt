// Stand-in for the IntelliJ Platform's ModalityState: a plain host implementation, not the real platform.
package com.intellij.openapi.application

/** The host has no modality tracking: all states run on the event queue in order. */
open class ModalityState private constructor(private val name: String) {
    override fun toString(): String = "ModalityState($name)"

    companion object {
        @JvmField val NON_MODAL: ModalityState = ModalityState("NON_MODAL")
        private val ANY = ModalityState("ANY")

        @JvmStatic fun nonModal(): ModalityState = NON_MODAL
        @JvmStatic fun any(): ModalityState = ANY
        @JvmStatic fun current(): ModalityState = NON_MODAL
        @JvmStatic fun defaultModalityState(): ModalityState = NON_MODAL
        @JvmStatic fun stateForComponent(component: java.awt.Component?): ModalityState = NON_MODAL
    }
}
