// Stand-in for the IntelliJ Platform's ClientId: a plain host implementation, not the real platform (one local client).
package com.intellij.codeWithMe

class ClientId private constructor(val value: String) {
    override fun toString(): String = value

    companion object {
        private val LOCAL = ClientId("Host")

        @JvmStatic
        val currentOrNull: ClientId? get() = LOCAL

        @JvmStatic
        val current: ClientId get() = LOCAL

        @JvmStatic
        val localId: ClientId get() = LOCAL
    }
}
