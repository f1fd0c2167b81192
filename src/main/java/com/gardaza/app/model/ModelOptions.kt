/*
 * Keeps a fixed list of model ids with display names and maps an id to its name or to the next
 * model in list order.
 */
package com.gardaza.app.model

/**
 * Available model options.
 */
object ModelOptions {
    data class ModelOption(val id: String, val displayName: String)

    val MODELS = listOf(
        ModelOption("opus", "Opus"),
        ModelOption("sonnet", "Sonnet"),
        ModelOption("haiku", "Haiku"),
        ModelOption("fable", "Fable"),
    )

    fun displayNameFor(modelId: String): String {
        return MODELS.firstOrNull { it.id == modelId }?.displayName
            ?: modelId.substringAfterLast("/") // show short name if full ID
    }

    fun nextModel(currentId: String): ModelOption {
        val index = MODELS.indexOfFirst { it.id == currentId }
        // An unknown id gives index -1, so (-1 + 1) % 4 = 0 and the first model is returned;
        // "haiku" at index 2 gives index 3.
        return MODELS[(index + 1) % MODELS.size]
    }
}
