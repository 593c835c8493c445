// Stand-in for the real agent: the MCP registry methods (`mcp/registry/*`).
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture

/**
 * The MCP registry read from a data file instead of a registry server: the registry URL the plugin sends
 * (its MCP registry setting) is a `file:` URI or a path of a JSON file `{"servers": [...]}` in the registry's
 * listing format, or an http(s) URL of such a file, fetched through the IDE ([Fetch]). Listing pages through
 * it (the cursor is the offset of the next page); a server is found by its registry id (`_meta` official id)
 * or its name. No organisation allowlist is set.
 */
class McpRegistry(private val fetch: Fetch) {
    fun register(server: Server) {
        server.onRequest("mcp/registry/listServers") { params ->
            val p = params.asObj()
            servers(p.str("baseUrl")).thenApply { servers ->
                val from = p.str("cursor")?.toIntOrNull()?.coerceIn(0, servers.size) ?: 0
                val to = p.int("limit")?.let { (from + it).coerceAtMost(servers.size) } ?: servers.size
                obj(
                    "servers" to arr(servers.subList(from, to)),
                    "metadata" to obj("next_cursor" to (if (to < servers.size) to.toString() else null), "count" to (to - from)),
                )
            }
        }
        server.onRequest("mcp/registry/getServer") { params ->
            val p = params.asObj()
            val id = p.requireStr("id")
            servers(p.str("baseUrl")).thenApply { servers ->
                servers.firstOrNull { officialId(it) == id || it.str("name") == id }
                    ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "No MCP server '$id' in the registry")
            }
        }
        server.onRequest("mcp/registry/getAllowList") { obj("mcpRegistries" to arr(emptyList<Any>())) }
    }

    private fun officialId(server: JsonObject): String? =
        server.obj("_meta").obj("io.modelcontextprotocol.registry/official").str("id")

    private fun servers(registryUrl: String?): CompletableFuture<List<JsonObject>> {
        val url = registryUrl?.trim().orEmpty()
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return fetch.get(url).thenApply { r ->
                if (r.status != 200) throw RpcException(ErrorCodes.INVALID_PARAMS, "The MCP registry at $url answered ${r.status}")
                parse(r.body)
            }
        }
        val file = dataFile(registryUrl)
        if (!Files.isRegularFile(file)) throw RpcException(ErrorCodes.INVALID_PARAMS, "No MCP registry data file at $file")
        return CompletableFuture.completedFuture(parse(Files.readString(file)))
    }

    private fun parse(text: String): List<JsonObject> =
        JsonParser.parseString(text).asObj().arr("servers")?.mapNotNull { it.asObj() } ?: emptyList()

    private fun dataFile(registryUrl: String?): Path {
        val url = registryUrl?.trim().orEmpty()
        if (url.isEmpty()) throw RpcException(ErrorCodes.INVALID_PARAMS, "No MCP registry URL")
        return when {
            url.startsWith("file:") -> Paths.get(URI(url))
            url.contains("://") -> throw RpcException(ErrorCodes.INVALID_PARAMS, "This agent reads MCP registries from local data files or http(s) URLs only, not $url")
            else -> Paths.get(url)
        }
    }
}
