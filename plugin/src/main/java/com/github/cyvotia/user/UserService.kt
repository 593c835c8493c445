package com.github.cyvotia.user

import com.github.cyvotia.chat.message.GitHubUser

/**
 * Gives the signed-in GitHub user.
 */
interface UserService {
    fun getUser(forceRefresh: Boolean = false): GitHubUser
}
