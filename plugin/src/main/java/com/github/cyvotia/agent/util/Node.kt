/*
 * One link of Graph's singly linked list: an id, the stored value (null for the head) and the
 * next link.
 */
package com.github.cyvotia.agent.util

class Node<T>(val id: String, val value: T?) {
    var next: Node<T>? = null
}
