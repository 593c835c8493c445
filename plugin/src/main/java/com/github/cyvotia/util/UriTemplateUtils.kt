/*
 * parse finds each brace expression, records its operator and names, and derives one Variable per
 * distinct name; expand then replaces each expression's text in the template, so its TemplateInfo
 * must come from parsing the same template.
 */
package com.github.cyvotia.util

import java.net.URLEncoder

/**
 * Reads and fills URI templates (RFC 6570 expressions such as `{id}`, `{+path}`, `{/seg}` or
 * `{?q,page}`). Variables of query expressions (`?`, `&`) may be left empty; the others are required.
 */
object UriTemplateUtils {
    data class Variable(val name: String, val required: Boolean)

    data class Expression(val text: String, val operator: Char?, val names: List<String>)

    data class TemplateInfo(val expressions: List<Expression>, val variables: List<Variable>)

    private val expressionPattern = Regex("\\{([^}]*)}")
    private const val OPERATORS = "+#./;?&"

    fun parse(template: String): TemplateInfo {
        val expressions = expressionPattern.findAll(template).map { match ->
            val body = match.groupValues[1]
            // Only a first character listed in OPERATORS counts as the operator: `{?q,page}` gives
            // '?' with names q and page.
            val operator = body.firstOrNull()?.takeIf { it in OPERATORS }
            // Explode `*` and prefix `:n` modifiers are stripped, so `{path*}` and `{id:3}` give
            // path and id; blank names, as in `{a,}`, are dropped.
            val names = body.drop(if (operator != null) 1 else 0).split(',')
                .map { it.trim().removeSuffix("*").substringBefore(':') }
                .filter { it.isNotEmpty() }
            Expression(match.value, operator, names)
        }.toList()
        // distinctBy keeps the first occurrence, so a name first seen outside a query stays
        // required.
        val variables = expressions.flatMap { e -> e.names.map { Variable(it, e.operator != '?' && e.operator != '&') } }
            .distinctBy { it.name }
        return TemplateInfo(expressions, variables)
    }

    fun expand(template: String, info: TemplateInfo, values: Map<String, String>): String =
        info.expressions.fold(template) { uri, e -> uri.replace(e.text, expandExpression(e, values)) }

    private fun expandExpression(e: Expression, values: Map<String, String>): String {
        // Missing or empty values are skipped; if none remain, the whole expression, operator
        // included, becomes empty.
        val given = e.names.mapNotNull { name -> values[name]?.takeIf { it.isNotEmpty() }?.let { name to it } }
        if (given.isEmpty()) return ""
        val reserved = e.operator == '+' || e.operator == '#'
        // URLEncoder encodes spaces as '+', hence the %20 swap; a literal '+' is already %2B.
        fun enc(v: String) = if (reserved) v else URLEncoder.encode(v, Charsets.UTF_8).replace("+", "%20")
        // For example `{?q,page}` with q "a b" and page "2" gives "?q=a%20b&page=2".
        return when (e.operator) {
            null, '+' -> given.joinToString(",") { enc(it.second) }
            '#' -> "#" + given.joinToString(",") { enc(it.second) }
            '.', '/' -> given.joinToString("") { "${e.operator}${enc(it.second)}" }
            ';' -> given.joinToString("") { ";${it.first}=${enc(it.second)}" }
            else -> "${e.operator}" + given.joinToString("&") { "${it.first}=${enc(it.second)}" }
        }
    }
}
