package com.gardaza.app

/**
 * One read of a project: the words under the screen, how many lines that read held, and
 * the resting state from the same read.
 */
data class ProjectPage(
    val lines: List<String>,
    val newest: Int,
    val state: String = "",
)
