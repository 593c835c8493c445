/*
 * Marker for the events a conversation service hands to its progress handlers; each service
 * defines its own set of events.
 */
package com.github.cyvotia.agent.conversation

interface ConversationProgressEvent
