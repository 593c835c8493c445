/*
 * Defines a disposable session that is identified by a string id.
 */
package com.github.cyvotia.agent.session

import com.intellij.openapi.Disposable

interface Session : Disposable.Default {
    val id: String
}
