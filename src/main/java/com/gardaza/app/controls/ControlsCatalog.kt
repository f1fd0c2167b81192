/*
 * Describes, as fixed data, each page of the app, the actions it offers and the gesture keys that
 * trigger each action by default, along with the short-lived moments that can take over input on a
 * page. Pages hold their actions directly but refer to moments only by id, which are resolved
 * against MOMENTS. Gesture keys are strings made of a side prefix and a ControlGesture id, built
 * by both() or written out by hand. PAGES is indexed once into BY_ID, so page() is a map lookup
 * rather than a list search.
 */
package com.gardaza.app.controls

object ControlsCatalog {

    // ---- page ids ----
    const val CHAT = "chat"
    /**
     * Page ids serve as Page.id and as the keys of BY_ID; two pages with the same id would leave
     * only the later one reachable through page().
     */
    const val MODES = "modes"
    const val SHELF = "shelf"
    const val MENUS = "menus"
    const val PROJECT_PAGE = "projectPage"
    const val MODULE_CHAT = "moduleChat"
    /**
     * BOARD and CARDS, like CHAT, list "chat" as their only screen, so the screen name alone
     * cannot tell these three pages apart; only the page id does.
     */
    const val BOARD = "board"
    const val CARDS = "cards"
    /**
     * APPROVAL is the only page that sets why, so it is the only page whose locked is true.
     */
    const val APPROVAL = "approval"

    // ---- moment ids ----
    const val LISTENING = "listening"
    /**
     * Moment ids appear both in Moment.id and in each page's moments list; MOMENTS has no index,
     * so finding a moment by id means searching that list.
     */
    const val WORDS_WAITING = "wordsWaiting"
    /**
     * WORKING and the two moments after it are in AT_HOME but not in ON_A_PAGE_OF_WORDS, so they
     * can occur only on the chat, board and cards pages.
     */
    const val WORKING = "working"
    const val UPDATE_CARD = "updateCard"
    const val REMINDER = "reminder"

    /**
     * One action on a page. [usual] lists the gesture keys that do it by
     * default; it is empty when no gesture does it by default.
     */
    data class Action(
        val id: String,
        val name: String,
        val usual: List<String>,
        val alone: String,
        val pair: String? = null,
        val pairWord: String? = null,
        val deliberate: Boolean = false,
        val locked: Boolean = false,
    )

    /**
     * One page, together with every action it offers; screens can name more than one screen, as
     * MENUS does. Shared Action instances such as PHOTO appear in several pages' lists.
     */
    data class Page(
        val id: String,
        val name: String,
        val screens: List<String>,
        val actions: List<Action>,
        /** the ids of the moments that can happen on this page */
        val moments: List<String>,
        /** why it is locked, when it is */
        val why: String? = null,
    ) {
        /**
         * Returns the first action with a matching id, or null. Ids are unique within each page
         * here, but the same id, such as "back" or "scrollUp", recurs across pages, so a lookup
         * must go through the right page.
         */
        fun action(id: String): Action? = actions.find { it.id == id }
        /**
         * Derived from why, not stored, so it cannot disagree with it. It is separate from
         * Action.locked, which APPROVAL also sets on each of its actions.
         */
        val locked: Boolean get() = why != null
    }

    /**
     * Holds text only, with no gesture keys: says describes the controls in words and why gives
     * the reason for them.
     */
    data class Moment(val id: String, val name: String, val says: String, val why: String)

    /**
     * Gives the key for the left side, then the key for the right. For a gesture whose id is x,
     * the result is ["left.x", "right.x"].
     */
    private fun both(g: ControlGesture) = listOf("left.${g.id}", "right.${g.id}")

    /**
     * Each list holds two keys, and lists can be joined with +; for example, DOUBLE_TAP + FORWARD
     * in MENUS binds four keys to one action.
     */
    private val TAP = both(ControlGesture.TAP)
    private val DOUBLE_TAP = both(ControlGesture.DOUBLE_TAP)
    private val TRIPLE_TAP = both(ControlGesture.TRIPLE_TAP)
    private val HOLD = both(ControlGesture.HOLD)
    private val UP = both(ControlGesture.SLIDE_UP)
    private val DOWN = both(ControlGesture.SLIDE_DOWN)
    private val FORWARD = both(ControlGesture.SLIDE_FORWARD)
    private val BACK = both(ControlGesture.SLIDE_BACK)

    // Actions shared by several pages.
    private val PHOTO = Action("photo", "Take a photo for Claude", TRIPLE_TAP, "Photo", deliberate = true)
    /**
     * Bound to the left-side hold key only, unlike HOLD, which manageModule and seeModule use for
     * both sides.
     */
    private val OPEN_MODES = Action(
        "openModes", "Open Modes", listOf("left.${ControlGesture.HOLD.id}"), "Modes",
    )
    /**
     * Uses the back slide on the chat and the board. CARDS leaves this action out, and there the
     * back slide goes to cardBefore instead.
     */
    private val OPEN_SETTINGS = Action("openSettings", "Open Settings", BACK, "Settings")
    /**
     * Shared by BOARD and CARDS, where a double tap leaves Projects mode; on the chat page the
     * same gesture is used by "leave".
     */
    private val LEAVE_PROJECTS = Action("leaveProjects", "Leave Projects mode", DOUBLE_TAP, "Exit")

    /**
     * Every moment id. It is used by the three pages that make up Projects mode and the chat.
     */
    private val AT_HOME = listOf(LISTENING, WORDS_WAITING, WORKING, UPDATE_CARD, REMINDER)

    // The moments that can happen on pages that show words.
    private val ON_A_PAGE_OF_WORDS = listOf(LISTENING, WORDS_WAITING)

    /**
     * Moments are listed once here and referenced by id from each page's moments.
     */
    val MOMENTS = listOf(
        Moment(
            LISTENING, "While SeeLI listens",
            "A tap ends it, and your words go to be written down. A swipe forward or back cancels it.",
            "The microphone always stops the same way, so it never keeps listening by mistake.",
        ),
        Moment(
            WORDS_WAITING, "Your words, waiting",
            "A tap on the right temple sends them. A tap on the left says them again. " +
                "A swipe forward or back drops them. Up and down scroll.",
            "Your words always wait for you the same way, so nothing goes that you didn't check.",
        ),
        Moment(
            WORKING, "While Claude works",
            "A double tap stops it. Up and down scroll.",
            "You can always stop Claude the same way.",
        ),
        Moment(
            UPDATE_CARD, "The update card",
            "Any tap or swipe closes it.",
            "It goes at your first touch, so it never stands in your way.",
        ),
        Moment(
            REMINDER, "A reminder",
            "A tap takes it away. Everything else works as usual.",
            "A reminder stays until you have seen it.",
        ),
    )

    /**
     * An action with an empty usual list, such as readUp, toBoard or modesPrevious, has no default
     * gesture. Two actions that share a pair value, like scrollUp and scrollDown under "scroll",
     * carry the same pairWord. Only APPROVAL marks its actions locked, and only PHOTO and "leave"
     * are marked deliberate.
     */
    val PAGES = listOf(
        Page(
            id = CHAT,
            name = "The chat",
            screens = listOf("chat"),
            actions = listOf(
                Action(
                    "scrollUp", "Scroll up", UP, "Scroll up",
                    pair = "scroll", pairWord = "Scroll",
                ),
                Action(
                    "scrollDown", "Scroll down", DOWN, "Scroll down",
                    pair = "scroll", pairWord = "Scroll",
                ),
                Action("talk", "Talk to Claude", TAP, "Voice"),
                Action("leave", "Leave SeeLI", DOUBLE_TAP, "Exit", deliberate = true),
                PHOTO, OPEN_MODES, OPEN_SETTINGS,
            ),
            moments = AT_HOME,
        ),
        Page(
            id = BOARD,
            name = "Projects board",
            screens = listOf("chat"),
            actions = listOf(
                Action("boardUp", "Move up", UP, "Up", pair = "choose", pairWord = "Choose"),
                Action("boardDown", "Move down", DOWN, "Down", pair = "choose", pairWord = "Choose"),
                Action(
                    "boardTap", "Open the highlighted project (or talk to the manager)",
                    TAP, "Voice",
                ),
                LEAVE_PROJECTS, PHOTO, OPEN_MODES, OPEN_SETTINGS,
            ),
            moments = AT_HOME,
        ),
        Page(
            id = CARDS,
            name = "Projects cards",
            screens = listOf("chat"),
            actions = listOf(
                Action(
                    "cardNext", "Next project", FORWARD, "Next",
                    pair = "choose", pairWord = "Choose",
                ),
                Action(
                    "cardBefore", "Previous project", BACK, "Before",
                    pair = "choose", pairWord = "Choose",
                ),
                Action(
                    "readOn", "Scroll down", DOWN, "Read on",
                    pair = "read", pairWord = "Read",
                ),
                Action(
                    "readBack", "Scroll up (at the top: back to the board)", UP, "Back",
                    pair = "read", pairWord = "Read",
                ),
                Action("readUp", "Scroll up", emptyList(), "Up", pair = "read", pairWord = "Read"),
                Action("toBoard", "Back to the board", emptyList(), "Board"),
                Action("openCard", "Open the highlighted project", TAP, "Open"),
                LEAVE_PROJECTS, PHOTO,
            ),
            moments = AT_HOME,
        ),
        Page(
            id = MODES,
            name = "The Modes page",
            screens = listOf("modes"),
            actions = listOf(
                Action("modesNext", "Next mode", FORWARD, "Next", pair = "choose", pairWord = "Choose"),
                Action(
                    "modesBefore", "Previous mode, or back to the chat", BACK, "Before",
                    pair = "choose", pairWord = "Choose",
                ),
                Action(
                    "modesPrevious", "Previous mode", emptyList(), "Before",
                    pair = "choose", pairWord = "Choose",
                ),
                Action("enterMode", "Enter the mode", TAP, "Enter"),
                Action("back", "Back to the chat", DOUBLE_TAP, "Back"),
            ),
            moments = emptyList(),
        ),
        Page(
            id = SHELF,
            name = "Modules",
            screens = listOf("modules"),
            actions = listOf(
                Action("shelfNext", "Next module", FORWARD, "Next", pair = "choose", pairWord = "Choose"),
                Action("shelfBefore", "Previous module", BACK, "Before", pair = "choose", pairWord = "Choose"),
                Action("openModule", "Open the module (or make a new one)", TAP, "Open"),
                Action("manageModule", "Manage the module", HOLD, "Manage"),
                Action("leaveModules", "Leave Modules", DOUBLE_TAP, "Exit"),
            ),
            moments = emptyList(),
        ),
        Page(
            id = MENUS,
            name = "Settings and menus",
            screens = listOf("settingspage", "menu"),
            actions = listOf(
                Action("menuUp", "Move up", UP, "Up", pair = "choose", pairWord = "Choose"),
                Action("menuDown", "Move down", DOWN, "Down", pair = "choose", pairWord = "Choose"),
                Action("menuTap", "Choose the row", TAP, "Open"),
                Action("back", "Back", DOUBLE_TAP + FORWARD, "Back"),
            ),
            moments = emptyList(),
        ),
        Page(
            id = PROJECT_PAGE,
            name = "A project's page",
            screens = listOf("message"),
            actions = listOf(
                Action("scrollUp", "Scroll up", UP, "Up", pair = "scroll", pairWord = "Scroll"),
                Action("scrollDown", "Scroll down", DOWN, "Down", pair = "scroll", pairWord = "Scroll"),
                Action("talkTo", "Talk to the project", TAP, "Talk"),
                Action("back", "Back", DOUBLE_TAP + BACK, "Back"),
            ),
            moments = ON_A_PAGE_OF_WORDS,
        ),
        Page(
            id = MODULE_CHAT,
            name = "A module's chat",
            screens = listOf("message"),
            actions = listOf(
                Action("scrollUp", "Scroll up", UP, "Up", pair = "scroll", pairWord = "Scroll"),
                Action("scrollDown", "Scroll down", DOWN, "Down", pair = "scroll", pairWord = "Scroll"),
                Action("talkTo", "Talk to Claude about the module", TAP, "Talk"),
                Action("seeModule", "See the module", HOLD, "See it"),
                Action("close", "Back to Modules", DOUBLE_TAP, "Close"),
            ),
            moments = ON_A_PAGE_OF_WORDS,
        ),
        Page(
            id = APPROVAL,
            name = "An approval",
            screens = listOf("approval"),
            actions = listOf(
                Action("choiceUp", "Move up", UP, "Up", pair = "choose", pairWord = "Choose", locked = true),
                Action("choiceDown", "Move down", DOWN, "Down", pair = "choose", pairWord = "Choose", locked = true),
                Action("answer", "Answer with the choice", TAP, "Select", locked = true),
                Action(
                    "noAnswer", "Close a module's question unanswered", DOUBLE_TAP, "Close",
                    locked = true,
                ),
            ),
            moments = emptyList(),
            why = "Claude, or a module, is waiting on your answer. These never move, so an " +
                "answer is always on purpose.",
        ),
    )

    /**
     * Must stay below PAGES, because object properties are initialized from top to bottom, and
     * reading PAGES before it is set would fail at startup.
     */
    private val BY_ID: Map<String, Page> = PAGES.associateBy { it.id }

    /**
     * Looks up by page id, not by screen name: page("shelf") returns the Modules page, while
     * page("modules") returns null because "modules" is only a screen name.
     */
    fun page(id: String): Page? = BY_ID[id]
}
