/*
 * Every hook does nothing unless overridden, so subclasses override only those they need.
 */
package com.github.cyvotia.status

abstract class StatusListener {
    open fun onReady() = Unit
    open fun onNotSignedIn() = Unit
    open fun onTokenInvalid() = Unit
    open fun onFailedToGetToken() = Unit
    open fun onNotAuthorized() = Unit
}
