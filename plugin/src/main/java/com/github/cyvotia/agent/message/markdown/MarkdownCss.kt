package com.github.cyvotia.agent.message.markdown

/** Style rules of the agent message pane's HTML (paragraphs, lists, inline code, code block placeholders). */
val markdownCss: String = """
    p { margin-top: 4px; margin-bottom: 4px; }
    ul, ol { margin-top: 2px; margin-bottom: 2px; margin-left: 16px; }
    code { font-family: monospace; }
    pre { margin: 0px; }
""".trimIndent()
