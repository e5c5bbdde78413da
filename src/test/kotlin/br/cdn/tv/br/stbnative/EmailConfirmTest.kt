/*
 * Robolectric tests for the e-mail confirmation flow and a focus helper. The first test logs in an
 * unconfirmed user and checks that the player starts the confirmation screen and that the backend
 * records a validation request for the user's e-mail. It then checks that the screen stays open
 * while the e-mail is unconfirmed, and that it finishes once the recorded confirmation is
 * requested, with the player still shown. The second test only checks that the focus restorer
 * modifiers are non-empty inside a composition.
 */
package br.cdn.tv.br.stbnative

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.compose.confirmEmail.EmailConfirmActivity
import br.cdn.tv.br.stbnative.presentation.util.FocusRequesterModifiers
import br.cdn.tv.br.stbnative.presentation.util.createInitialFocusRestorerModifiers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmailConfirmTest {
    @Test
    fun unconfirmedAccountGetsTheScreenUntilTheEmailIsConfirmed() {
        val main = startAndLogIn("ana")
        assertTrue(drive { main.shown() is PlayerFragment })
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EmailConfirmActivity::class.java.name, intent.component!!.className)

        val screen = Robolectric.buildActivity(EmailConfirmActivity::class.java, intent).setup().get()
        assertTrue(drive { Backend.server.confirmations().any { it.first == "ana@example.com" } })
        // Waits a second of real time on a condition that never holds, so polling gets a chance to
        // run; the screen must still be open afterwards.
        drive(stepMs = 100, realTimeoutMs = 1_000) { false }
        assertFalse(screen.isFinishing)

        // Requests the recorded confirmation on the backend, which makes the next account poll
        // report the e-mail as confirmed.
        assertEquals(200, Backend.get(Backend.server.confirmations().first { it.first == "ana@example.com" }.second))
        assertTrue(drive(stepMs = 100) { screen.isFinishing })
        assertTrue(main.shown() is PlayerFragment)
    }

    @Test
    fun focusRestorerModifiersCompose() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var modifiers: FocusRequesterModifiers? = null
        activity.setContent {
            val created = createInitialFocusRestorerModifiers()
            modifiers = created
            Box(created.parentModifier) { Box(created.childModifier.focusable()) }
        }
        shadowOf(Looper.getMainLooper()).idle()
        // A result equal to the empty Modifier would mean the helper attached nothing.
        assertNotEquals(Modifier, modifiers!!.parentModifier)
        assertNotEquals(Modifier, modifiers!!.childModifier)
    }
}
