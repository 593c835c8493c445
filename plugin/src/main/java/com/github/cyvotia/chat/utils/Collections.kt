package com.github.cyvotia.chat.utils

/**
 * The list without repeated elements (by equals), first occurrences kept in order; a new mutable list.
 */
fun <T> List<T>.dedupe(): List<T> = distinct().toMutableList()
