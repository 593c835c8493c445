// Stand-in for the IntelliJ Platform's Ksuid: a plain host implementation, not the real platform.
package com.intellij.util.io

import java.math.BigInteger
import java.security.SecureRandom

/** K-sortable unique ids: 4 bytes of seconds since 2014-05-13 and 16 random bytes, as 27 base-62 characters. */
object Ksuid {
    private const val EPOCH = 1_400_000_000L
    private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    private val random = SecureRandom()

    fun generate(): String {
        val bytes = ByteArray(20)
        val seconds = System.currentTimeMillis() / 1000 - EPOCH
        for (i in 0 until 4) bytes[i] = (seconds shr (24 - 8 * i)).toByte()
        ByteArray(16).also { random.nextBytes(it) }.copyInto(bytes, 4)
        var n = BigInteger(1, bytes)
        val base = BigInteger.valueOf(62)
        val out = StringBuilder()
        while (out.length < 27) {
            val (q, r) = n.divideAndRemainder(base)
            out.append(ALPHABET[r.toInt()])
            n = q
        }
        return out.reverse().toString()
    }
}
