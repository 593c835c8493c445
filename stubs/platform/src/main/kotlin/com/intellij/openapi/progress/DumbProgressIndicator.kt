// Stand-in for the IntelliJ Platform's DumbProgressIndicator: a plain host implementation, not the real platform.
package com.intellij.openapi.progress

/** An indicator that is never cancelled and ignores all updates. */
class DumbProgressIndicator private constructor() : EmptyProgressIndicator() {
    override fun cancel() {}

    companion object {
        @JvmField
        val INSTANCE: DumbProgressIndicator = DumbProgressIndicator()
    }
}
