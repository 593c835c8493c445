// Stand-in for the IntelliJ Platform's TestStateInfo: a plain host implementation, not the real platform.
package com.intellij.execution.testframework.sm.runner.states

/** The outcome kinds of a test, ordered by how bad they are. */
abstract class TestStateInfo {
    enum class Magnitude(val value: Int) {
        SKIPPED_INDEX(0),
        COMPLETE_INDEX(1),
        NOT_RUN_INDEX(2),
        RUNNING_INDEX(3),
        TERMINATED_INDEX(4),
        IGNORED_INDEX(5),
        FAILED_INDEX(6),
        ERROR_INDEX(8),
        PASSED_INDEX(9),
    }
}
