/*
 * Keeps submitted inputs in order and lets a caller step older or newer from the text currently
 * shown. A map from text to list position lets browsing start from any earlier input, and
 * lastResult remembers the last position returned so that duplicate inputs are stepped through by
 * position rather than by their newest occurrence.
 */
package com.github.cyvotia.chat.session

class InputHistory {
    private val inputLookup = mutableMapOf<String, Int>()
    private val inputs = mutableListOf<String>()
    private var lastResult: InputHistoryResult = InputHistoryResult.NotAPreviousInput

    fun add(input: String) {
        if (input.isBlank()) return
        // A repeated input overwrites its map entry, so lookups find its newest position while the
        // list keeps every copy.
        inputLookup[input] = inputs.size
        inputs.add(input)
    }

    fun older(currentText: String): InputHistoryResult {
        // While the text still equals the last result, its remembered index wins over the map, so
        // browsing across duplicates continues from where it was.
        val index = (lastResult as? InputHistoryResult.Success)?.takeIf {
            it.input == currentText
        }?.index ?: inputLookup[currentText]

        // Only successful lookups are remembered as the last result
        val result = when (index) {
            null -> {
                // Blank text starts from the newest input, e.g. inputs [a, b] give Success("b",
                // 1).
                if (currentText.isBlank()) {
                    if (inputs.isEmpty()) InputHistoryResult.EndOfHistory
                    else InputHistoryResult.Success(inputs[inputs.size - 1], inputs.size - 1).also { lastResult = it }
                } else InputHistoryResult.NotAPreviousInput
            }

            in 1..Int.MAX_VALUE -> {
                // Index 2 returns inputs[1]; index 0 falls to the else branch.
                InputHistoryResult.Success(inputs[index - 1], index - 1).also { lastResult = it }
            }

            else -> {
                InputHistoryResult.EndOfHistory
            }
        }
        return result
    }

    fun newer(currentText: String): InputHistoryResult {
        val index = (lastResult as? InputHistoryResult.Success)?.takeIf {
            it.input == currentText
        }?.index ?: inputLookup[currentText]

        val result = when {
            index == null -> {
                InputHistoryResult.NotAPreviousInput
            }

            // At the newest input this reports EndOfHistory rather than returning to blank text.
            index + 1 >= inputs.size -> {
                InputHistoryResult.EndOfHistory
            }

            else -> {
                InputHistoryResult.Success(inputs[index + 1], index + 1).also { lastResult = it }
            }
        }
        return result
    }

    fun all(): List<String> {
        return inputs
    }
}
