/*
 * Composes a queued CW message from macro parts: preview renders and joins the parts, and prepare
 * checks the queue and only the variables it uses, then keys that preview text.
 */
package com.aldavo.domain

import com.aldavo.dsp.Callsigns
import com.aldavo.rig.MorseKeying

object MacroComposer {
  /**
   * Whole-string check for a three-character report such as 599 or 5NN: the first digit is 1–5,
   * and N may be either case.
   */
  val rstPattern = Regex("[1-5][1-9N][1-9N]", RegexOption.IGNORE_CASE)

  /**
   * The first part's separator is dropped, so parts A, B give render(A) + B.before.text +
   * render(B).
   */
  fun preview(queue: List<QueuePart>, draft: QsoDraft, myCall: String): String = queue.mapIndexed { i, p ->
    (if (i == 0) "" else p.before.text) + render(p, draft, myCall)
  }.joinToString("")

  fun prepare(attempt: String, queue: List<QueuePart>, draft: QsoDraft, myCall: String, wpm: Int): PreparedQsoMessage {
    require(queue.isNotEmpty() && queue.all { it.body.isNotBlank() }) { "Добавьте текст в очередь" }
    // Only printable ASCII plus tab and line breaks can be keyed
    require(queue.all { p -> p.body.all { it in ' '..'~' || it in "\t\r\n" } }) {
      "Используйте поддерживаемые латинские символы CW"
    }
    // Names come from uppercased bodies, so the checks below apply whatever the placeholder's
    // case.
    val usedVars = queue.flatMap { part ->
      Macros.variable.findAll(part.body.uppercase()).map { it.groupValues[1] }.toList()
    }.toSet()
    // A blank value skips its check.
    require(usedVars.contains("CALL") == false || draft.callsign.isBlank() || Callsigns.isCandidate(draft.callsign)) {
      "Проверьте позывной корреспондента"
    }
    require(usedVars.contains("MYCALL") == false || myCall.isBlank() || Callsigns.isCandidate(myCall)) {
      "Проверьте свой позывной"
    }
    require(usedVars.contains("RST") == false || draft.rstTx.isBlank() || rstPattern.matches(draft.rstTx)) {
      "Проверьте RST TX"
    }
    require(usedVars.contains("RST_RX") == false || draft.rstRx.isBlank() || rstPattern.matches(draft.rstRx)) {
      "Проверьте RST RX"
    }
    val text = preview(queue, draft, myCall)
    // Any placeholder left after rendering is reported by name, each once.
    val missing = Macros.variable.findAll(text).map { it.groupValues[1] }.distinct().toList()
    require(missing.isEmpty()) { "Заполните переменные: ${missing.joinToString()}" }
    return PreparedQsoMessage(attempt, draft.id, queue.toList(), MorseKeying.compile(text, wpm))
  }

  /**
   * Tabs and line breaks become single spaces.
   */
  private fun render(part: QueuePart, draft: QsoDraft, myCall: String): String =
    Macros.render(part.body.uppercase(), draft, myCall).trim().replace(Regex("\\s+"), " ")
}
