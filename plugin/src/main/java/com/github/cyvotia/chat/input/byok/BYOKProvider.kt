package com.github.cyvotia.chat.input.byok

/**
 * The providers whose models a user can bring with an own API key. An OpenAI-compatible provider takes one
 * API key for all its models; the others (Azure) take a deployment URL and key per model.
 */
object BYOKProvider {
    data class Provider(val name: String, val openAICompatible: Boolean)

    private val providers = listOf(
        Provider("Anthropic", true),
        Provider("Azure", false),
        Provider("Gemini", true),
        Provider("Groq", true),
        Provider("OpenAI", true),
        Provider("OpenRouter", true),
    )

    fun getSupportedProviders(): List<Provider> = providers

    fun isOpenAICompatible(providerName: String): Boolean = providers.any { it.name == providerName && it.openAICompatible }
}
