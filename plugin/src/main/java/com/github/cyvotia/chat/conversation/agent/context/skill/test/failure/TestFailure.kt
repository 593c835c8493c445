/*
 * Failed-test record serialized by Gson with fixed JSON keys. testSuite and failureReason default
 * to null when they are unknown.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.google.gson.annotations.SerializedName

data class TestFailure(
    @SerializedName("testName")
    val testName: String,
    @SerializedName("testSuite")
    val testSuite: String? = null,
    @SerializedName("testFileUri")
    val testFileUri: String,
    @SerializedName("testLocation")
    val testLocation: DocumentLocation,
    @SerializedName("failureReason")
    val failureReason: String? = null
)
