/*
 * Callback run when a reference component is removed.
 */
package com.github.cyvotia.agent.references

interface ReferenceRemovalListener {
  fun onReferenceRemoval(referenceComponent: ReferenceComponent)
}
