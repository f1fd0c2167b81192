package com.gardaza.app

import com.gardaza.app.controls.ControlsCatalog

/** The MODES page's rows: Modules and Projects mode. */
private fun MainActivity.modes() = ModesPage.items(modules.store.all().size, projects.rows, settings.projectsMode)

/** The MODES page as a lens frame carries it. */
internal fun MainActivity.modesFrame() = ModesPage.frame(modes(), settings.chosen)

/** Opens the MODES page (hold left). */
internal fun MainActivity.openModes() {
    page = ControlsCatalog.MODES
    settings.chosen = 0
    drawModes()
    showHints()
}

private fun MainActivity.drawModes() = showOverlay(ModesPage.TITLE, modes().map(ModesPage::row), settings.chosen)

/** The MODES page's actions. */
internal fun MainActivity.modesAction(id: String) {
    val modes = modes()
    when (id) {
        "modesNext" -> settings.chosen = minOf(settings.chosen + 1, modes.lastIndex)
        "modesPrevious" -> settings.chosen = maxOf(settings.chosen - 1, 0)
        "modesBefore" -> if (settings.chosen > 0) settings.chosen-- else return settings.backHome()
        "back" -> return settings.backHome()
        "enterMode" -> return when (modes[settings.chosen].id) {
            ModesPage.PROJECTS -> { settings.projectsMode = !settings.projectsMode; settings.backHome() }
            else -> modules.openShelf()
        }
    }
    drawModes()
}
