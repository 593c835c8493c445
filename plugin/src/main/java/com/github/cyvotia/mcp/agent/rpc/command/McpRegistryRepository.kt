/*
 * The source repository of a registry server entry; the entry's callers read none of its keys.
 */
package com.github.cyvotia.mcp.agent.rpc.command

class McpRegistryRepository
