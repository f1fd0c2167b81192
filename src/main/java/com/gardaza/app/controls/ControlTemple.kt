package com.gardaza.app.controls

/** Which arm of the glasses: the Left Temple or the Right Temple. */
enum class ControlTemple(val id: String, val words: String) {
    LEFT("left", "Left temple"),
    RIGHT("right", "Right temple"),
    ;

    /**
     * The leading space lets it follow other text, giving " on the left temple".
     */
    val onIt: String get() = " on the $id temple"
}
