/*
 * Robolectric tests of the live TV player after login. They cover channel stepping and its
 * overlay, token renewal timing, logout, the VOD menu entry, images for audio-only channels and
 * the retry limit before the network screen. Each test logs a user in through shared helpers and
 * waits for the player fragment. It then sends key events to the activity and checks the requests
 * the test backend recorded.
 */
package br.cdn.tv.br.stbnative

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.channel.VodMenuUpdater
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.network.NetworkFragment
import br.cdn.tv.br.stbnative.presentation.VodActivity
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    /**
     * Logs the user in and returns the activity together with the player fragment it ends up
     * showing.
     */
    private fun player(user: String): Pair<MainActivity, PlayerFragment> {
        val a = startAndLogIn(user)
        assertTrue(drive { a.shown() is PlayerFragment })
        return a to a.shown() as PlayerFragment
    }

    /**
     * Sends only a key-down event, which MainActivity forwards to the player.
     */
    private fun MainActivity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /**
     * The recorded playlist requests for a channel; the expected line carries both the channel id
     * and the token.
     */
    private fun stream(id: Int, token: String?) = Backend.requested("GET /live/$id/playlist.m3u8?ch=$id&t=$token")

    @Test
    fun playsTheFirstChannelAndChangesChannel() {
        val (a, f) = player("maria")
        val token = token()
        assertTrue(drive { stream(1, token).isNotEmpty() })
        // Down moves from the first channel to the second, which must be requested with the same
        // token.
        assertTrue(a.key(KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(drive { stream(2, token).isNotEmpty() })
        val overlay = a.findViewById<TextView>(R.id.overlay)
        // The overlay shows the new channel's name and is visible right after the key press.
        assertEquals("Canal 2", overlay.text.toString())
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(token, f.token)
    }

    @Test
    fun renewsTheTokenEveryTenthOfItsLifetime() {
        val (_, f) = player("maria")
        val renewals = { Backend.requested("POST /auth/renew").size }
        repeat(2) {
            val n = renewals()
            val token = f.token
            val start = SystemClock.uptimeMillis()
            // Advances the main looper by 359 s, and no renewal may happen within that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(359_000))
            assertEquals(n, renewals())
            // Within a few more seconds, exactly one renewal must happen, and it must bring a new
            // token.
            assertTrue(drive(100) { renewals() == n + 1 && f.token != token })
            // The round must finish within 365 s; the second round shows that the next renewal was
            // scheduled again with the same delay.
            assertTrue(SystemClock.uptimeMillis() - start < 365_000)
        }
    }

    @Test
    fun logoutEndsTheSessionAndReturnsToAnEmptyLogin() {
        val (a, f) = player("maria")
        val rtoken = f.rtoken!!
        assertTrue(a.key(KeyEvent.KEYCODE_MENU))
        assertEquals(View.VISIBLE, f.navView!!.visibility)
        // Triggers the logout entry the same way a menu selection would.
        f.navView!!.menu.performIdentifierAction(R.id.logout, 0)
        assertTrue(drive { a.shown() is LoginFragment })
        // The logout request used the current token, the preferences are empty afterwards, and the
        // old refresh token is now refused with status 403.
        assertEquals(1, Backend.requested("POST /auth/logout?t=${f.token}").size)
        assertTrue(prefs.all.isEmpty())
        assertEquals("403", runBlocking { AuthService(app).refreshToken(rtoken) }.message)
    }

    @Test
    fun vodEntryShowsOnlyWithACatalogueAndOpensTheVodScreen() {
        val (a, f) = player("maria")
        val item = f.navView!!.menu.findItem(R.id.streaming)
        // For this user, the updater makes the VOD entry visible.
        assertTrue(drive { item.isVisible })
        assertTrue(a.key(KeyEvent.KEYCODE_DPAD_LEFT))
        f.navView!!.menu.performIdentifierAction(R.id.streaming, 0)
        assertEquals(VodActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        for (user in listOf("apple", "basico")) {
            val (_, g) = player(user)
            // For these users, the entry is forced visible first, so the rerun updater must hide
            // it.
            val entry = g.navView!!.menu.findItem(R.id.streaming).apply { isVisible = true }
            val job = g.lifecycleScope.launch { VodMenuUpdater(VodService(app), g).execute() }
            assertTrue(drive { job.isCompleted })
            assertFalse(user, entry.isVisible)
        }
    }

    @Test
    fun audioOnlyChannelShowsItsImage() {
        val (a, f) = player("maria")
        val image = a.findViewById<ImageView>(R.id.channelImage)
        assertTrue(drive { stream(1, f.token).isNotEmpty() })
        a.key(KeyEvent.KEYCODE_DPAD_UP)
        // Up from the first channel wraps to channel id 3, whose image becomes visible.
        assertTrue(drive { image.visibility == View.VISIBLE && stream(3, f.token).isNotEmpty() })
        a.key(KeyEvent.KEYCODE_CHANNEL_UP)
        // Channel up wraps back to the first channel, so the image hides and that playlist is
        // requested a second time.
        assertTrue(drive { image.visibility == View.GONE && stream(1, f.token).size == 2 })
    }

    @Test
    fun refusedChannelIsRetriedThenTheNetworkScreenOpens() {
        val (a, f) = player("maria")
        assertTrue(drive { f.exoPlayer?.playbackState == Player.STATE_READY })
        // Ending the user's sessions on the backend makes the next channel request fail.
        Backend.server.endSessions("maria")
        a.key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertTrue(drive { a.shown() is NetworkFragment })
        // Four requests are expected: the first try plus three retries, before the network screen
        // replaces the player.
        assertEquals(4, Backend.requested("GET /channels/2?t=${f.token}").size)
    }
}
