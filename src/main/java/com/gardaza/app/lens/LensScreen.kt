package com.gardaza.app.lens

/** Which screen the phone is showing. */
enum class LensScreen(val id: String) {
    /**
     * Each id is the word sent as the frame's "screen" value.
     */
    CHAT("chat"),
    MENU("menu"),
    MODULES("modules"),
    MODES("modes"),
    SETTINGS_PAGE("settingspage"),
    MESSAGE("message"),
    APPROVAL("approval"),
    /** One specific module. */
    MODULE("module"),
    ;

    companion object {
        /** Screens that have no editor. */
        val NOT_IN_THE_EDITOR = setOf(MODULE)
    }
}
