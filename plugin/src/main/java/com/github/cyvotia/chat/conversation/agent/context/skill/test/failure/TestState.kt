/*
 * Enumerates the states a test case can be in, each carrying a lowercase label that serves as its
 * text form.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

/**
 * Represents the execution state of a test case.
 *
 * Determines if a test passed, failed, was skipped, or had an error.
 */
enum class TestState(private val label: String) {
    /**
     * Test was skipped
     */
    SKIPPED("skipped"),

    /**
     * Test completed
     */
    COMPLETE("complete"),

    /**
     * Test did not run
     */
    NOT_RUN("not run"),

    /**
     * Test is currently running
     */
    RUNNING("running"),

    /**
     * Test was terminated
     */
    TERMINATED("terminated"),

    /**
     * Test was ignored from running
     */
    IGNORED("ignored"),

    /**
     * Test failed
     */
    FAILED("failed"),

    /**
     * Test had an error
     */
    ERROR("error"),

    /**
     * Test passed successfully
     */
    PASSED("passed");

    /**
     * Returns the label instead of the constant name, so NOT_RUN prints as "not run" while valueOf
     * still expects "NOT_RUN".
     */
    override fun toString(): String = label
}
