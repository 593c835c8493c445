/*
 * Keeps values in an ordered singly linked chain where each node holds either a value or a nested
 * Graph, so entries can be grouped under ids. Fixed __first__ and __last__ nodes bracket the
 * chain: add places nodes just before __last__, while addFirst and addLast write into those nodes'
 * sub-graphs. subGraph finds or creates nested graphs by an id path, and remove and removeIf
 * unlink nodes while keeping tail correct. The iterator flattens nested graphs depth-first, and
 * sub-graphs that were never forced are left out of iteration and removeIf.
 */
package com.github.cyvotia.agent.util

import com.github.cyvotia.util.Either
import com.github.cyvotia.util.Left
import com.github.cyvotia.util.Right
import java.util.UUID

/**
 * Node storage: either a value or a lazily-created sub-Graph.
 */
private typealias NodeValue<T> = Either<T, Lazy<Graph<T>>>

/**
 * Lightweight mutable linked-list graph with O(1) tail insertion
 * and nested sub-graph support.
 *
 * The built-in `__first__` and `__last__` sub-graphs are lazy and only
 * allocated on first access through [subGraph]. Iteration and [removeIf]
 * skip sub-graphs that have not been initialized yet.
 */
class Graph<T> : Iterable<T> {
    private val head: Node<NodeValue<T>> = Node("__head__", null)
    private val first: Node<NodeValue<T>> = Node("__first__", Right(lazy { Graph<T>() }))
    private val last: Node<NodeValue<T>> = Node("__last__", Right(lazy { Graph<T>() }))
    // tail is the node that new entries follow; it starts at first, so appended nodes always sit
    // between first and last.
    private var tail: Node<NodeValue<T>> = first

    init {
        head.next = first
        first.next = last
    }

    /**
     * Append a node at the tail under a random UUID id.
     */
    fun add(value: T) {
        add(randomId(), value)
    }

    private fun randomId(): String =
        UUID.randomUUID().toString()

    /**
     * Append a node at the tail. O(1).
     */
    fun add(id: String, value: T) {
        val newNode: Node<NodeValue<T>> = Node(id, Left(value))
        // Taking over tail.next keeps the __last__ node after every appended node, so each
        // insertion is O(1). For example, head→first→a→last becomes head→first→a→b→last.
        newNode.next = tail.next
        tail.next = newNode
        tail = newNode
    }

    fun addFirst(id: String, value: T) {
        // Looking up __first__ forces its lazy graph, so these values become visible to iteration.
        // After add(1), addLast("z", 9) and addFirst("b", 0), iteration yields 0, 1, 9.
        subGraph("__first__").add(id, value)
    }

    fun addLast(id: String, value: T) {
        subGraph("__last__").add(id, value)
    }

    /**
     * Get or create a sub-graph at [ids] path.
     * Traverses existing nodes first; creates missing segments at tail.
     */
    fun subGraph(ids: List<String>): Graph<T> {
        // An empty path has no first segment to look up, so it is rejected.
        require(ids.isNotEmpty()) { "ids cannot be empty" }

        val id = ids.first()
        var current = head.next
        while (current != null) {
            if (current.id == id) {
                when (val value = current.value) {
                    is Right -> {
                        // Forces the lazily held Graph
                        val graph = value.right.value
                        // Each level consumes one id; with ["a", "b"], the graph under a is
                        // searched for b.
                        return if (ids.size == 1) graph else graph.subGraph(ids.drop(1))
                    }
                    is Left -> error("Node with id $id is not a Graph")
                    null -> error("Node with id $id has no value")
                }
            }
            current = current.next
        }

        // Not found — create at tail
        val newGraph = Graph<T>()
        // lazyOf is already initialized, so a graph created here is traversed by the iterator and
        // by removeIf even while it is empty.
        val newNode: Node<NodeValue<T>> = Node(id, Right(lazyOf(newGraph)))
        newNode.next = tail.next
        tail.next = newNode
        tail = newNode

        return if (ids.size == 1) newGraph else newGraph.subGraph(ids.drop(1))
    }

    /**
     * Subgraph by single id.
     */
    fun subGraph(id: String): Graph<T> = subGraph(listOf(id))

    fun remove(id: String) {
        var current = head.next
        var previous: Node<NodeValue<T>>? = head
        while (current != null) {
            if (current.id == id) {
                previous?.next = current.next
                // When the removed node was the tail, the node before it becomes the new tail, so
                // later add calls still link in place.
                if (current == tail) tail = previous ?: first
                return
            }
            previous = current
            current = current.next
        }
    }

    /**
     * Remove all nodes matching [predicate], recursively traversing sub-graphs.
     * Sub-graphs that have been forced are traversed; un-forced ones are skipped.
     */
    fun removeIf(predicate: (T) -> Boolean): Boolean {
        var current = head.next
        var previous: Node<NodeValue<T>>? = head
        var removed = false
        while (current != null) {
            when (val value = current.value) {
                is Left -> {
                    if (predicate(value.left)) {
                        previous?.next = current.next
                        if (current == tail) tail = previous ?: first
                        removed = true
                        // previous stays put after an unlink, so two matching nodes in a row are
                        // both removed.
                        current = current.next
                        continue
                    }
                }
                is Right -> {
                    // Only traverse sub-graphs that have already been forced
                    if (value.right.isInitialized()) {
                        val subGraph = value.right.value
                        // A sub-graph that removes anything marks this call as having removed
                        // something, even when no node at this level matched.
                        if (subGraph.removeIf(predicate)) {
                            removed = true
                        }
                    }
                }
                null -> {}
            }
            previous = current
            current = current.next
        }
        return removed
    }

    /**
     * Iterate all value nodes. Initialized sub-graphs are traversed transparently.
     */
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        private var current: Node<NodeValue<T>>? = head.next
        private var currentIterator: Iterator<T>? = null
        private var nextValue: T? = null

        init {
            // The first element is prefetched at creation, so hasNext only has to check nextValue.
            advance()
        }

        override fun hasNext(): Boolean = nextValue != null

        override fun next(): T {
            val result = nextValue ?: throw NoSuchElementException("No more elements")
            nextValue = null
            advance()
            return result
        }

        private fun advance() {
            // If we have a current sub-iterator and it has more elements, yield from it
            val ci = currentIterator
            // An active sub-iterator is drained before the walk moves on to the next node of this
            // graph.
            if (ci != null && ci.hasNext()) {
                nextValue = ci.next()
                return
            }
            currentIterator = null

            // Advance through value nodes until we find one
            while (current != null) {
                val node: Node<NodeValue<T>> = current!!
                when (val value = node.value) {
                    is Left -> {
                        nextValue = value.left
                    }
                    is Right -> {
                        if (value.right.isInitialized()) {
                            val subGraph = value.right.value
                            val iter = subGraph.iterator()
                            currentIterator = iter
                            // An initialized but empty sub-graph clears currentIterator, and the
                            // loop carries on to the following node.
                            if (iter.hasNext()) {
                                nextValue = iter.next()
                            } else {
                                currentIterator = null
                            }
                        }
                        // Un-forced sub-graphs are skipped during iteration
                    }
                    null -> nextValue = null
                }

                // current moves past the node before returning, so the next advance resumes after
                // it.
                current = current?.next
                if (nextValue != null) return
            }
            // Reaching the end of the chain leaves nextValue null, and hasNext then returns false.
            nextValue = null
        }
    }
}
