/*
 * Declares the callback that receives a reference chip when it is removed.
 */
package com.github.cyvotia.chat.references

interface ReferenceRemovalListener {
    fun onReferenceRemoval(referenceComponent: ReferenceComponent)
}
