package com.aldavo

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.aldavo.domain.AudioInput
import com.aldavo.stubs.Cp2105Connection
import com.aldavo.ui.Page
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class StartTest {
    @Test
    fun opensOnTheRxPageAfterTheBrandIntro() {
        val host = Host(MainActivity::class.java).launch()
        val tabs = host.nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }
        assertEquals(Page.entries.take(4).map { it.title }, tabs.map(host::text))
        assertEquals(true, tabs.first().config.getOrNull(SemanticsProperties.Selected))
        host.node("● ${AudioInput.Microphone.title}")
        host.node("CAT")
        host.close()
    }
}
