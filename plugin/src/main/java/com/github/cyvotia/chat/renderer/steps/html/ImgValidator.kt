/*
 * Decides whether an img node may stay in the rendered HTML. Its src must fully match one of the
 * fixed URL patterns, and every URL in its srcset must match one too. Each pattern requires a
 * scheme, one exact host and an optional port, followed by a path, query or fragment.
 */
package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Node

object ImgValidator : NodeValidator {
    private val allowedDomains: List<Regex> = listOf(
        Regex("[A-Za-z][A-Za-z0-9+.-]*://raw\\.githubusercontent\\.com(?::\\d+)?(?:[/?#].*)?"),
        Regex("[A-Za-z][A-Za-z0-9+.-]*://private-user-images\\.githubusercontent\\.com(?::\\d+)?(?:[/?#].*)?"),
        Regex("[A-Za-z][A-Za-z0-9+.-]*://avatars\\.githubusercontent\\.com(?::\\d+)?(?:[/?#].*)?"),
        Regex("[A-Za-z][A-Za-z0-9+.-]*://gist\\.github\\.com(?::\\d+)?/assets/.*")
    )

    private fun validateSrc(src: String): Boolean {
        return try {
            allowedDomains.any { it.matches(src) }
        } catch (e: Exception) {
            false
        }
    }

    private fun validateSrcset(srcset: String): Boolean {
        return try {
            if (srcset.isEmpty()) {
                return true
            }

            val srcsetUrls = extractSrcset(srcset)
            srcsetUrls.all {
                allowedDomains.any { _ ->
                    validateSrc(it)
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A missing src reads as an empty string, which matches no pattern, so the node is rejected.
     * An empty srcset is accepted.
     */
    fun validate(src: String, srcset: String = ""): Boolean {
        return validateSrc(src) && validateSrcset(srcset)
    }

    /**
     * For example, "a.png 1x, b.png 2x" splits into "a.png 1x" and "b.png 2x". Taking the first
     * space-separated token of each gives [a.png, b.png].
     */
    private fun extractSrcset(srcset: String): List<String> {
        val urls = srcset.split(",")
            .map { it.trim() }
        return urls.map { it.split(" ") }
            .map { it.first() }
    }

    override fun isValid(node: Node): Boolean {
        return validate(
            src = node.attr("src"),
            srcset = node.attr("srcset")
        )
    }
}
