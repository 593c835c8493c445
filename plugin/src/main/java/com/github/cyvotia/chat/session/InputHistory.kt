package com.github.cyvotia.chat.session

/**
 * Keeps the inputs in order, oldest first, with a map from each text to its newest index, so that
 * when a text appears more than once the lookup holds only its latest position.
 */
class InputHistory(initialInputs: List<String> = emptyList()) {

    private val inputs: MutableList<String> = initialInputs.toMutableList()
    private val inputLookup: MutableMap<String, Int> = mutableMapOf()

    private var lastResult: InputHistoryResult = InputHistoryResult.NotAPreviousInput

    init {
        // Populate the lookup map with the initial inputs
        inputs.forEachIndexed { index, input ->
            inputLookup[input] = index
        }
    }

    /**
     * Retrieves the last message from the input history.
     */
    fun lastMessage(): Pair<String, Int> {
        if (inputs.isEmpty()) {
            // An index of -1 means there is no message.
            return Pair("", -1)
        }
        return Pair(inputs.last(), inputs.size - 1)
    }

    /**
     * Adds a new input to the history for later retrieval.
     */
    fun add(input: String) {
        // Blank input is never recorded.
        if (input.isNotBlank()) {
            // The current size is the index the new entry will get, and re-adding a text points
            // its lookup entry at this newest copy.
            inputLookup[input] = inputs.size // Store the index of the input
            inputs.add(input)
        }
    }

    /**
     * Navigates to the previous older input in the history based on the given input.
     */
    fun older(currentText: String): InputHistoryResult {
        // If the box still shows the entry last returned, its own index is used. For example, with
        // ["a","b","a"], after stepping back to index 0 the lookup would give 2 and return "b",
        // but the stored index gives EndOfHistory.
        val index = if (lastResult is InputHistoryResult.Success && (lastResult as InputHistoryResult.Success).input == currentText) {
            (lastResult as InputHistoryResult.Success).index
        } else {
            inputLookup[currentText]
        }

        return if (index != null) {
            if (index - 1 < 0) {
                // lastResult is left unchanged, so the next call starts from the same place.
                InputHistoryResult.EndOfHistory
            } else {
                lastResult = InputHistoryResult.Success(inputs[index - 1], index - 1)
                lastResult
            }
        } else if (currentText.isBlank()) {
            if (inputs.isEmpty()) {
                InputHistoryResult.EndOfHistory
            } else {
                lastResult = InputHistoryResult.Success(inputs[inputs.size - 1], inputs.size - 1)
                lastResult
            }
        } else {
            InputHistoryResult.NotAPreviousInput
        }
    }

    /**
     * Navigates to the next newer input in the history based on the given input.
     */
    fun newer(currentText: String): InputHistoryResult {
        val index = if (lastResult is InputHistoryResult.Success && (lastResult as InputHistoryResult.Success).input == currentText) {
            (lastResult as InputHistoryResult.Success).index
        } else {
            inputLookup[currentText]
        }

        return if (index != null) {
            if (index + 1 >= inputs.size) {
                InputHistoryResult.EndOfHistory
            } else {
                lastResult = InputHistoryResult.Success(inputs[index + 1], index + 1)
                lastResult
            }
        } else {
            InputHistoryResult.NotAPreviousInput
        }
    }

    /**
     * Retrieves all inputs in the history.
     */
    fun all(): List<String> {
        // Returns the backing list itself, so later add calls show through it.
        return inputs
    }
}
