package com.github.cyvotia.chat.message.codeblock.banner

import com.google.gson.annotations.SerializedName

/** One finding shown in a code block's banner, e.g. a vulnerability: its kind (shown as the title) and a description. */
data class BannerDetail(
    @SerializedName("type") val type: String,
    @SerializedName("description") val description: String? = null,
) {
    val title: String
        get() = type
}
