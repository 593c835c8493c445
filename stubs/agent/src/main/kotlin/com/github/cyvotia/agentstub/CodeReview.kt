// Stand-in for the real agent: code review (copilot/codeReview). The stand-in model comments on the
// reviewed lines by simple rules (unfinished work, swallowed errors, hard-coded secrets, debug output,
// long lines, trailing whitespace).
package com.github.cyvotia.agentstub

/** Answers `copilot/codeReview` with comments on the lines of the request's selection. */
class CodeReview(private val agent: Agent, private val server: Server) {
    private class Rule(val kind: String, val severity: String, val matches: (String) -> Boolean, val message: (String) -> String, val fix: ((String) -> String)? = null)

    private val rules = listOf(
        Rule("bug", "high", { EMPTY_CATCH.containsMatchIn(it) }, { "The error is swallowed silently; handle it or log it." }),
        Rule("security", "high", { SECRET.containsMatchIn(it) }, { "A secret looks hard-coded here; read it from the configuration or the environment." }),
        Rule("todo", "low", { TODO.containsMatchIn(it) }, { "Unfinished work is marked here; finish it or track it in an issue." }),
        Rule("maintainability", "medium", { DEBUG.containsMatchIn(it) }, { "Debug output is left in the code; use a logger or remove it." }),
        Rule("style", "low", { it.length > MAX_LINE }, { "This line is ${it.length} characters long; keep lines under $MAX_LINE." }),
        Rule("style", "low", { it.isNotBlank() && it != it.trimEnd() }, { "Trailing whitespace." }, { it.trimEnd() }),
    )

    fun register() {
        server.onRequest("copilot/codeReview") { params ->
            if (agent.auth.user == null) throw RpcException(Agent.NOT_SIGNED_IN, "Not signed in")
            val p = params.asObj()
            val document = p.obj("document") ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "missing document")
            val uri = document.requireStr("uri")
            val lines = (document.str("text") ?: agent.documents.get(uri)?.text ?: "").lines()
            val selection = p.obj("selection")
            val first = (selection.obj("start").int("line") ?: 0).coerceAtLeast(0)
            val last = (selection.obj("end").int("line") ?: (lines.size - 1)).coerceAtMost(lines.size - 1)
            val comments = (first..last).flatMap { line ->
                val text = lines[line]
                rules.filter { it.matches(text) }.map { rule ->
                    obj(
                        "uri" to uri,
                        "range" to obj("start" to obj("line" to line, "character" to 0), "end" to obj("line" to line, "character" to text.length)),
                        "message" to rule.message(text),
                        "kind" to rule.kind,
                        "severity" to rule.severity,
                        "suggestion" to rule.fix?.invoke(text),
                    )
                }
            }
            obj("comments" to comments)
        }
    }

    companion object {
        const val MAX_LINE = 120
        private val EMPTY_CATCH = Regex("""catch\s*(\([^)]*\))?\s*\{\s*}|except[^:]*:\s*pass\b""")
        private val SECRET = Regex("""(?i)(password|passwd|secret|api[_-]?key|token)\s*[:=]\s*["'][^"']+["']""")
        private val TODO = Regex("""\b(TODO|FIXME)\b""")
        private val DEBUG = Regex("""\b(console\.log|System\.out\.print(ln)?|println|print)\s*\(""")
    }
}
