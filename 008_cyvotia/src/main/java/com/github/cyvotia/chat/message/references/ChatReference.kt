/*
 * Pairs a reference kind with its string value; for FILE references the value is read as a virtual
 * file URL.
 */
package com.github.cyvotia.chat.message.references

data class ChatReference(val type: ReferenceType, val value: String)
