package com.gardaza.app.model

/**
 * Pure view-model math for the glasses' agent menu: nav rows with live ✓ checkmarks, approvals
 * segmented-cycle labels, and OpenAI model/effort cycling driven by the live catalog.
 */
object AgentSettings {
  const val CHECK = "✓ "

  /** One selectable approvals mode — the value the bridge accepts and the short token it shows. */
  data class Approval(val id: String, val label: String)

  /**
   * Approvals modes are backend-specific (Claude: read only / ask first / just do it;
   * OpenAI: ask me / just run / danger).
   */
  val CLAUDE_APPROVALS: List<Approval> = listOf(
    Approval("read_only", "read only"),
    Approval("ask", "ask first"),
    Approval("just_run", "just do it"),
  )
  val OPENAI_APPROVALS: List<Approval> = listOf(
    Approval("ask", "ask me"),
    Approval("just_run", "just run"),
    Approval("danger_full", "danger"),
  )

  fun approvals(activeBackend: String): List<Approval> =
    if (activeBackend == "codex") OPENAI_APPROVALS else CLAUDE_APPROVALS

  /** Caveat text about asking less. */
  const val ASKING_LESS = "Asking less only works at your Mac"

  /**
   * The short label for the active backend's current approvals mode, falling back to the raw string the
   * bridge reported so a custom/unknown policy is still visible rather than blanked.
   */
  fun approvalLabel(activeBackend: String, claude: String, openAi: String): String {
    // Only "codex" picks the OpenAI value. Any other backend string, including empty, reads the
    // Claude one.
    val current = if (activeBackend == "codex") openAi else claude
    // Both backends use the ids "ask" and "just_run" with different labels, so the lookup must use
    // the active backend's list.
    return approvals(activeBackend).firstOrNull { it.id == current }?.label ?: current
  }

  /** Top-level approvals row line, e.g. "Approvals: ask first" (or "not known yet" before the bridge reports a policy). */
  fun approvalRow(activeBackend: String, claude: String, openAi: String): String =
    "Approvals: ${approvalLabel(activeBackend, claude, openAi).ifEmpty { "not known yet" }}"

  private fun check(active: Boolean) = if (active) CHECK else ""

  // ── nav rows: one per backend, ✓ on the active one ──
  fun openAiModelRow(activeBackend: String, codexModel: String, catalog: List<CodexModelOption>): String {
    val name = when {
      // An id missing from the catalog is shown raw instead of being replaced.
      codexModel.isNotEmpty() -> catalog.firstOrNull { it.id == codexModel }?.displayName ?: codexModel
      else -> "Default"
    }
    return "${check(activeBackend == "codex")}OpenAI model: $name"
  }

  fun claudeModelRow(activeBackend: String, claudeModel: String): String =
    "${check(activeBackend == "claude")}Claude model: ${ModelOptions.displayNameFor(claudeModel)}"

  /** The active backend's current effort line, e.g. "OpenAI effort: High" or "Claude effort: Low". */
  fun effortRow(activeBackend: String, claudeEffort: String, codexEffort: String): String =
    if (activeBackend == "codex") {
      "OpenAI effort: " + (if (codexEffort.isEmpty()) "Default" else EffortOptions.displayNameFor(codexEffort))
    } else {
      "Claude effort: " + EffortOptions.displayNameFor(claudeEffort)
    }

  enum class RowAction { SWITCH, CYCLE, NONE }

  /** SWITCH when the row's backend isn't active, NONE for the OpenAI row without a catalog, otherwise CYCLE. */
  fun modelRowAction(activeBackend: String, rowBackend: String, catalogAvailable: Boolean): RowAction =
    when {
      // SWITCH is checked first, so an inactive OpenAI row still switches even without a catalog.
      activeBackend != rowBackend -> RowAction.SWITCH
      rowBackend == "codex" && !catalogAvailable -> RowAction.NONE
      else -> RowAction.CYCLE
    }

  /** The next OpenAI catalog model id after currentId, wrapping at the end of the catalog. */
  fun nextCodexModel(catalog: List<CodexModelOption>, currentId: String): String {
    val idx = catalog.indexOfFirst { it.id == currentId }
    // A currentId missing from the catalog gives idx -1, so the cycle restarts at the first model.
    // With 3 models, the last one (idx 2) wraps to 0. The catalog must be non-empty, or the modulo
    // by zero throws.
    return catalog[(idx + 1) % catalog.size].id
  }

  /**
   * The next supported effort for the selected OpenAI model, wrapping within that model's efforts. Null when there
   * are no efforts to cycle. An empty current effort starts from the model's default.
   */
  fun nextCodexEffort(catalog: List<CodexModelOption>, modelId: String, currentEffort: String): String? {
    val model = catalog.firstOrNull { it.id == modelId } ?: return null
    if (model.efforts.isEmpty()) return null
    val current = currentEffort.ifEmpty { model.defaultEffort }
    val idx = model.efforts.indexOf(current)
    // An effort not in the model's list, including a default that isn't listed, gives idx -1 and
    // picks the first effort. With [low, medium, high], "high" wraps to "low".
    return model.efforts[(idx + 1) % model.efforts.size]
  }
}
