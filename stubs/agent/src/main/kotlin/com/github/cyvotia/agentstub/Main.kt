// Stand-in for the real agent: entry point; speaks JSON-RPC with LSP framing over stdin/stdout.
package com.github.cyvotia.agentstub

import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.time.LocalTime

fun main(args: Array<String>) {
    val options = Options.parse(args, System.getenv())
    // stdout carries only framed messages; anything else goes to stderr (and the log file)
    val stdout = System.out
    System.setOut(System.err)
    val logFile = options.logFile?.let {
        it.toAbsolutePath().parent?.let(Files::createDirectories)
        PrintStream(FileOutputStream(it.toFile(), true), true, Charsets.UTF_8)
    }
    val log: (String) -> Unit = { line ->
        val text = "${LocalTime.now()} [agent-stub] $line"
        System.err.println(text)
        logFile?.println(text)
    }
    val server = Server(MessageReader(BufferedInputStream(System.`in`)), MessageWriter(stdout), log)
    val agent = Agent(server, options, log)
    agent.register()
    log("started (state dir ${options.stateDir}, user ${options.user})")
    server.run()
    log("input closed")
    System.exit(0)
}
