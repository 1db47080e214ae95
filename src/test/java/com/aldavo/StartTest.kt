/*
 * Checks the app's first screen under Robolectric, with the microphone and serial connection
 * shadowed and a simulated rig attached. After launch, of the first four Page tabs only the first
 * must be selected. Nodes showing the microphone input and CAT must also be found.
 */
package com.aldavo

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.aldavo.domain.AudioInput
import com.aldavo.stubs.Cp2105Connection
import com.aldavo.stubs.RadioStandIn
import com.aldavo.stubs.SimulatedRig
import com.aldavo.ui.Page
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class StartTest {
    @Test
    fun opensOnTheRxPageAfterTheBrandIntro() {
        RadioStandIn.attach(RuntimeEnvironment.getApplication(), SimulatedRig())
        val host = Host(MainActivity::class.java).launch()
        // Tabs are keyed by their text so each Page title finds its node; getValue fails the test
        // if a title has no tab.
        val tabs = host.nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }.associateBy(host::text)
        val selected = Page.entries.take(4).map { tabs.getValue(it.title).config.getOrNull(SemanticsProperties.Selected) }
        assertEquals(listOf(true, false, false, false), selected)
        // The nodes returned here are discarded; the calls serve only as lookups for these two
        // texts.
        host.node("● ${AudioInput.Microphone.title}")
        host.node("CAT")
        host.close()
    }
}
