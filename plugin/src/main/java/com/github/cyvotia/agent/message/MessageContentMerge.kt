package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound as RpcAgentRound

/** Appends a streamed reply chunk to the markdown. */
fun MessageContent.Markdown.tryMerge(reply: String, annotations: List<ChatAnnotation>): Boolean {
    data = MarkdownData(data.text + reply, data.annotations + annotations)
    return true
}

/** Adds the references not shown yet. */
fun MessageContent.References.tryMerge(newReferences: List<ChatReference>): Boolean {
    references = (references + newReferences).distinct()
    return true
}

/** Updates the steps with the same id and adds the others at the end. */
fun MessageContent.Steps.tryMerge(newSteps: List<Step>): Boolean {
    val byId = newSteps.associateBy { it.id }
    steps = steps.map { byId[it.id] ?: it } + newSteps.filter { step -> steps.none { it.id == step.id } }
    return true
}

/** Merges a later report of the same round: its reply is appended and its tool calls update those with the same id. */
fun MessageContent.AgentRound.tryMerge(round: RpcAgentRound): Boolean {
    if (round.roundId != agentRound.roundId) return false
    val calls = agentRound.toolCalls.orEmpty()
    val newCalls = round.toolCalls.orEmpty().associateBy { it.id }
    agentRound = agentRound.copy(
        reply = listOfNotNull(agentRound.reply, round.reply).joinToString("").ifEmpty { null },
        toolCalls = calls.map { newCalls[it.id] ?: it } + round.toolCalls.orEmpty().filter { c -> calls.none { it.id == c.id } },
    )
    return true
}

/** Wraps the content so that it is kept with the message but not shown. */
fun MessageContent.hide(): MessageContent = MessageContent.Hide(this)

/** The content itself, also when it is hidden. */
fun MessageContent.reveal(): MessageContent = if (this is MessageContent.Hide) content.reveal() else this

/** Every content of the graph, the hidden ones unwrapped. */
fun Graph<MessageContent>.reveal(): List<MessageContent> = map { it.reveal() }
