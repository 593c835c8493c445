// Stand-in for the IntelliJ Platform's Topic: a plain host implementation, not the real platform.
package com.intellij.util.messages

/** A named channel of a message bus; subscribers implement [listenerClass]. */
class Topic<L> @JvmOverloads constructor(
    private val displayName: String,
    private val listenerClass: Class<L>,
    private val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN,
) {
    constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)
    constructor(listenerClass: Class<L>, direction: BroadcastDirection) : this(listenerClass.simpleName, listenerClass, direction)

    fun getDisplayName(): String = displayName
    fun getListenerClass(): Class<L> = listenerClass
    fun getBroadcastDirection(): BroadcastDirection = broadcastDirection

    override fun toString(): String = "Topic($displayName)"

    enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
    annotation class AppLevel

    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
    annotation class ProjectLevel

    companion object {
        @JvmStatic
        @JvmOverloads
        fun <L> create(
            displayName: String,
            listenerClass: Class<L>,
            direction: BroadcastDirection = BroadcastDirection.TO_CHILDREN,
        ): Topic<L> = Topic(displayName, listenerClass, direction)
    }
}
