/*
 * Lists the chat window's content states, with one boolean property per state that is true only
 * for that constant.
 */
package com.github.cyvotia.chat.window

internal enum class ContentType {
    LOADING,
    SIGN_IN,
    UNAUTHORIZED,
    PRECONDITIONS,
    CHAT;

    val isLoading get() = name == LOADING.name
    val isSignIn get() = name == SIGN_IN.name
    val isUnauthorized get() = name == UNAUTHORIZED.name
    val isPreconditions get() = name == PRECONDITIONS.name
    val isChat get() = name == CHAT.name
}
