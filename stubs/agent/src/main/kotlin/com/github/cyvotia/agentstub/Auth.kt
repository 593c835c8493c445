// Stand-in for the real agent: sign-in by a plain device flow; confirming signs in as the local user.
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.time.Instant

/**
 * Keeps who is signed in in `auth.json` under the state folder, so a restarted agent is still
 * signed in. A device code lives [expiresInSeconds] seconds. `account.json` there, when present, tells
 * what the account may do: `"authorized": false` answers the signed-in user as not authorized, and
 * `"failedPreconditions"` lists the chat preconditions (`token`, `chat_enabled`, `reachability`) that fail.
 */
class Auth(private val stateDir: Path, private val localUser: String, private val expiresInSeconds: Int = 900) {
    private class PendingCode(val userCode: String, val expiresAt: Instant)

    private val file: Path = stateDir.resolve("auth.json")
    private var pending: PendingCode? = null
    private val random = SecureRandom()

    @get:Synchronized
    val user: String?
        get() = try {
            if (Files.isRegularFile(file)) {
                JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).asObj().str("user")
            } else null
        } catch (e: Exception) {
            null
        }

    /** The account settings read from `account.json` (none when it is missing or unreadable). */
    val account: JsonObject?
        get() = try {
            stateDir.resolve("account.json").takeIf { Files.isRegularFile(it) }
                ?.let { JsonParser.parseString(Files.readString(it, StandardCharsets.UTF_8)).asObj() }
        } catch (e: Exception) {
            null
        }

    /** The AuthStatusResult the plugin expects: status (enum name) and user. */
    fun status(): JsonObject {
        val u = user
        return when {
            u == null -> obj("status" to "NotSignedIn", "user" to null)
            account.bool("authorized") == false -> obj("status" to "NotAuthorized", "user" to u)
            else -> obj("status" to "Ok", "user" to u)
        }
    }

    @Synchronized
    fun initiate(): JsonObject {
        user?.let { return obj("status" to "AlreadySignedIn", "user" to it) }
        val code = newUserCode()
        pending = PendingCode(code, Instant.now().plusSeconds(expiresInSeconds.toLong()))
        return obj(
            "status" to "PromptUserDeviceFlow",
            "userCode" to code,
            "verificationUri" to "http://localhost/login/device",
            "expiresIn" to expiresInSeconds,
            "interval" to 5,
        )
    }

    /** Confirms the pending device code (if [userCode] is given it must be the pending one). */
    @Synchronized
    fun confirm(userCode: String?): JsonObject {
        if (user != null) return status()
        val code = pending ?: throw RpcException(ErrorCodes.INVALID_REQUEST, "No sign-in in progress; call signInInitiate first")
        if (Instant.now().isAfter(code.expiresAt)) {
            pending = null
            throw RpcException(ErrorCodes.INVALID_REQUEST, "The device code ${code.userCode} has expired")
        }
        if (userCode != null && userCode != code.userCode) {
            throw RpcException(ErrorCodes.INVALID_PARAMS, "Unknown device code $userCode")
        }
        pending = null
        return signIn()
    }

    @Synchronized
    fun signIn(): JsonObject {
        Files.createDirectories(stateDir)
        Files.writeString(file, gson.toJson(obj("user" to localUser, "signedInAt" to Instant.now().toString())), StandardCharsets.UTF_8)
        return status()
    }

    @Synchronized
    fun signOut(): JsonObject {
        pending = null
        Files.deleteIfExists(file)
        return obj("status" to "NotSignedIn", "user" to null)
    }

    private fun newUserCode(): String {
        val letters = "BCDFGHJKLMNPQRSTVWXZ0123456789"
        val chars = CharArray(8) { letters[random.nextInt(letters.length)] }
        return String(chars, 0, 4) + "-" + String(chars, 4, 4)
    }
}
