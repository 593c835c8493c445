package com.github.cyvotia.chat.renderer.steps

/**
 * One step of the markdown rendering pipeline: takes a tree, document or string and returns the changed one.
 */
interface TransformationStep<T> {
    fun transform(original: T): T
}
