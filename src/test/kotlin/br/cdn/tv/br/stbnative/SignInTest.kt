/*
 * Robolectric tests of the sign-in flow from MainActivity's login screen. startAndLogIn types the
 * credentials and sends them to Backend.server. drive then steps the looper until the
 * nav_container fragment, the preferences or the snackbar reach the expected state. The cases are
 * a successful login, an account that lands on NoChannel and logs out, logins the server refuses
 * with their snackbar messages, and NetworkFragment's reconnect with and without a live session.
 */
package br.cdn.tv.br.stbnative

import android.widget.Button
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.channel.ChannelDTO
import br.cdn.tv.br.stbnative.channel.NoChannel
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.network.NetworkFragment
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun loginReachesThePlayerWithTheAccountsChannels() {
        val activity = startAndLogIn("maria")
        assertTrue(drive { activity.shown() is PlayerFragment })
        // The PlayerFragment gets its channels as a JSON string argument, which is parsed back
        // here into ChannelDTO.
        val channels = Gson().fromJson(activity.shown()!!.requireArguments().getString("channelList"), Array<ChannelDTO>::class.java)
        assertEquals(listOf(1, 2, 3), channels.map { it.id })
        assertEquals("Maria Silva", prefs.getString("userName", null))
        // userData keeps the renewal response as JSON text, with lifetime in seconds as the server
        // sends it.
        assertTrue(prefs.getString("userData", "")!!.contains("\"lifetime\":3600"))
        // A validated e-mail never opens the confirmation screen
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun noChannelLogsOutAndClearsPreferences() {
        val activity = startAndLogIn("joao")
        assertTrue(drive { activity.shown() is NoChannel })
        // Counts logouts before the click, so only the one that the click causes is measured.
        val logouts = Backend.requested("POST /auth/logout").size
        activity.findViewById<Button>(R.id.backToLogin).performClick()
        assertTrue(drive { activity.shown() is LoginFragment })
        assertEquals(logouts + 1, Backend.requested("POST /auth/logout").size)
        // Logging out leaves the default shared preferences fully empty, not just the session
        // keys.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun refusedLoginsShowTheirMessages() {
        // Empty fields give the same message as a wrong password, because the server refuses an
        // empty password or an unknown user with the same 401.
        val cases = listOf(
            Triple("maria", "errada", R.string.invalid_credentials),
            Triple("", "", R.string.invalid_credentials),
            Triple("bloqueado", "senha123", R.string.blocked_user),
            // Signed in, but the channel list is refused: its token has already expired
            Triple("expirado", "senha123", R.string.try_again_later),
        )
        for ((user, password, message) in cases) {
            val activity = startAndLogIn(user, password)
            // The user name is the assertion message, so a failure names its case.
            assertTrue(user, drive { activity.snackbarText() == activity.getString(message) })
            assertTrue(activity.shown() is LoginFragment)
            // The next message waits for this one to go
            assertTrue(drive { activity.snackbarText() == null })
        }
        // The first login is driven to the player and its session stays open. The second login
        // skips endSessions, so the server counts both sessions against the account's limit and
        // answers 429.
        val first = startAndLogIn("limitado")
        assertTrue(drive { first.shown() is PlayerFragment })
        val second = startAndLogIn("limitado", endSessions = false)
        assertTrue(drive { second.snackbarText() == second.getString(R.string.limit_sessions) })
    }

    @Test
    fun reconnectRenewsAndOpensThePlayerOrGoesToLoginWhenTheSessionEnded() {
        val activity = startAndLogIn("maria")
        assertTrue(drive { activity.shown() is PlayerFragment })
        // commitNow swaps in NetworkFragment synchronously, so its reconnect button exists for the
        // click below.
        activity.supportFragmentManager.beginTransaction().replace(R.id.nav_container, NetworkFragment()).commitNow()
        activity.findViewById<Button>(R.id.reconnect).performClick()
        assertTrue(drive { activity.shown() is PlayerFragment })

        activity.supportFragmentManager.beginTransaction().replace(R.id.nav_container, NetworkFragment()).commitNow()
        // Once the sessions are ended, renewing the stored rtoken fails and reconnect falls back
        // to the login screen.
        Backend.server.endSessions("maria")
        activity.findViewById<Button>(R.id.reconnect).performClick()
        assertTrue(drive { activity.shown() is LoginFragment })
    }
}
