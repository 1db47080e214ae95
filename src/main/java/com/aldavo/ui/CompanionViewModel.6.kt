package com.aldavo.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.aldavo.data.MacroRow
import com.aldavo.data.RxDao
import com.aldavo.domain.CwMacro
import com.aldavo.domain.Macros
import com.aldavo.domain.QueuePart
import com.aldavo.domain.Stage
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var dao: RxDao
    private lateinit var qsoCoordinator: QsoCoordinator
    internal lateinit var mutableUi: MutableStateFlow<ReceiverUi>
    private lateinit var ui: StateFlow<ReceiverUi>
    private val historyQuery = MutableStateFlow("")
    private val detailId = MutableStateFlow<String?>(null)

    fun editQueue(index: Int, part: QueuePart) {
        // An index outside the queue matches no element, so nothing changes.
        qsoCoordinator.changeQueue(ui.value.settings) { old -> old.mapIndexed { i, value -> if (i == index) part else value } }
    }

    fun changeQueue(index: Int, change: Int) {
        qsoCoordinator.changeQueue(ui.value.settings) { old ->
            val target = index + change
            // && binds tighter than ||, so an index outside the list, or a nonzero change that
            // would move past either end, leaves the queue unchanged.
            if (index !in old.indices || change != 0 && target !in old.indices) {
                old
            } else {
                old.toMutableList().also { list ->
                    val value = list.removeAt(index)
                    // A change of 0 only removes the item. [A, B, C] with index 0 and change 1
                    // becomes [B, C], then [B, A, C]. A target valid for the old list is at most
                    // the new size, so add cannot throw.
                    if (change != 0) list.add(target, value)
                }
            }
        }
    }

    fun search(text: String) {
        historyQuery.value = text
    }

    fun openDetails(id: String?) {
        detailId.value = id
    }

    fun deleteSession(id: String) {
        viewModelScope.launch {
            try {
                dao.delete(id)
            } catch (e: Exception) {
                // Rethrown so that coroutine cancellation is not reported as a storage error.
                if (e is CancellationException) throw e
                storageError("Не удалось удалить сеанс.")
            }
        }
    }

    /**
     * Returns null on success, otherwise a message for the user.
     */
    suspend fun saveMacro(id: String?, name: String, stage: Stage, body: String): String? {
        // Locale.ROOT keeps uppercasing independent of the device language.
        val normalizedBody = body.trim().uppercase(Locale.ROOT)
        Macros.validate(name, normalizedBody)?.let { return it }
        return runCatching {
            dao.saveMacro(
                MacroRow(
                    ui.value.settings.macroProfile,
                    id ?: UUID.randomUUID().toString(),
                    name.trim(),
                    stage.name,
                    normalizedBody
                )
            )
            null
        }.getOrElse {
            // Cancellation and non-Exception throwables propagate; only other failures become a
            // message.
            if (it is Exception && it !is CancellationException) "Не удалось сохранить макрос." else throw it
        }
    }

    suspend fun deleteMacro(macro: CwMacro) {
        // Default macros of the profile are never deleted.
        if (Macros.defaults(ui.value.settings.macroProfile).any { it.id == macro.id }) return
        dao.deleteMacro(ui.value.settings.macroProfile, macro.id)
    }

    internal fun storageError(message: String) = mutableUi.update { it.copy(errorMessage = message) }
    fun dismissError() = mutableUi.update { it.copy(errorMessage = null) }

}
