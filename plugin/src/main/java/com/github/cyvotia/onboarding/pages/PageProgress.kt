/*
 * Names an onboarding page step with an optional progress action.
 */
package com.github.cyvotia.onboarding.pages

data class PageProgress(
    val name: String,
    val action: ProgressAction? = null,
)
