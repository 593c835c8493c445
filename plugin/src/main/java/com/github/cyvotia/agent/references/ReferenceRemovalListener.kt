/*
 * Callback run when a reference component is removed.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.context.references.components.ReferenceComponent

interface ReferenceRemovalListener {
  fun onReferenceRemoval(referenceComponent: ReferenceComponent)
}
