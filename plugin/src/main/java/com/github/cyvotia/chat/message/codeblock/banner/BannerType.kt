/*
 * Banner kinds for code blocks; WARNING is the only one.
 */
package com.github.cyvotia.chat.message.codeblock.banner

/**
 * Represents the type of banner to be displayed in the top of the code block.
 */
enum class BannerType {
    WARNING
}
