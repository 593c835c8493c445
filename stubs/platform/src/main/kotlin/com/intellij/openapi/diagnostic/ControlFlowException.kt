// Stand-in for the IntelliJ Platform's ControlFlowException: a plain host implementation, not the real platform.
package com.intellij.openapi.diagnostic

/** Marker for exceptions that steer control flow and must not be logged. */
interface ControlFlowException
