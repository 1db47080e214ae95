/*
 * Builds the operator profile from the active record's draft, else the latest record's, else the
 * stored draft.
 */
package com.aldavo.ui

import com.aldavo.domain.OperatorProfile

internal suspend fun CompanionViewModel.loadOperatorProfile(): OperatorProfile =
    database.qso().active()?.draft()?.let(OperatorProfile::fromDraft)
        ?: database.qso().latest()?.let { OperatorProfile.fromDraft(it.draft()) }
        ?: OperatorProfile.fromDraft(store.readDraft())
