/*
 * Robolectric tests of PlaybackActivity. setUp logs in first, so preferences hold a session and
 * the activity can renew a token before it requests its playlist from Backend.server. Each test
 * opens the player through play(), which sends the title, vodName and currentTime extras and
 * records the controller so that end() destroys it. The tests then advance the main looper with
 * drive or idle and press keys through up or onKeyUp. They check the player state, the track
 * lists, the overlay and the requests the backend logged.
 */
package br.cdn.tv.br.stbnative

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.media3.common.Player
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * Holds every controller that play() builds, so a test that opens two players has both
     * destroyed in end().
     */
    private val started = mutableListOf<ActivityController<PlaybackActivity>>()

    @Before
    fun setUp() = logIn()

    @After
    fun end() = started.forEach { it.destroy() }

    /**
     * setup() runs the lifecycle through resume, so loading starts at once. The extras match the
     * ones VodTest expects DetailActivity to send, with currentTime passed as a string.
     */
    private fun play(vod: String, time: String = "0") = Robolectric.buildActivity(PlaybackActivity::class.java,
        Intent(app, PlaybackActivity::class.java).putExtra("title", "T").putExtra("vodName", vod).putExtra("currentTime", time)
    ).setup().also { started += it }.get()

    /**
     * Polls on the Robolectric clock until the player reports isPlaying, and gives false once
     * drive's 20 s real-time limit runs out.
     */
    private fun PlaybackActivity.playing() = drive { player.isPlaying }
    /**
     * A left compound drawable counts as the check mark.
     */
    private fun TextView.checked() = compoundDrawables[0] != null

    @Test
    fun playsWithAFreshTokenAndListsTheTracks() {
        val p = play("o-grande-rio")
        assertTrue(p.playing())
        assertEquals(Player.STATE_READY, p.player.playbackState)
        val t = prefs.getString("token", null)
        // The token stored under "token" after opening must differ from the login token inside
        // "userData". This shows the activity renewed instead of reusing the login token, and the
        // playlist request below must carry the new token.
        assertNotEquals(token(), t)
        assertTrue(Backend.requested("GET /media/v/o-grande-rio/a/playlist.m3u8?vod=o-grande-rio&t=$t").isNotEmpty())
        assertEquals("T", p.findViewById<TextView>(R.id.watching_name).s())
        // Only the dub is listed here, while the default audio is reached through original_button.
        // The server sends this NAME as UTF-8 bytes written as single characters, so the ç and ê
        // come out right only if they are read back that way.
        assertEquals(listOf("Português"), p.audioList.children.map { (it as TextView).s() }.toList())
        // The subtitle NAME is plain ASCII, so no byte conversion is involved.
        assertEquals(listOf("Portugues"), p.subtitlesList.children.map { (it as TextView).s() }.toList())
    }

    @Test
    fun choosingAudioOrSubtitleMovesTheCheck() {
        val p = play("o-grande-rio")
        assertTrue(p.playing())
        val orig = p.findViewById<TextView>(R.id.original_button)
        val off = p.findViewById<TextView>(R.id.disable_subtitles)
        val dub = p.audioList.getChildAt(0) as TextView
        val sub = p.subtitlesList.getChildAt(0) as TextView
        // Check marks in this order: Original, dub, subtitles off, subtitle track. Original and
        // off start checked.
        val checks = { listOf(orig, dub, off, sub).map { it.checked() } }
        assertEquals(listOf(true, false, true, false), checks())
        assertTrue(dub.up())
        assertEquals(listOf(false, true, true, false), checks())
        // Choosing the dub makes its language the preferred audio language, lowercased as the
        // selector holds it.
        assertEquals(listOf("pt-br"), p.trackSelector.parameters.preferredAudioLanguages)
        sub.up()
        assertEquals(listOf(false, true, false, true), checks())
        assertEquals(listOf("pt-br"), p.trackSelector.parameters.preferredTextLanguages)
        orig.up()
        off.up()
        assertEquals(listOf(true, false, true, false), checks())
        assertEquals(listOf("en"), p.trackSelector.parameters.preferredAudioLanguages)
        // Subtitles off is shown by the renderer at index 2 being disabled, alongside audio going
        // back to the Original's "en".
        assertTrue(p.trackSelector.parameters.getRendererDisabled(2))
        // Audio inside the video stream: no dub listed, and Original keeps the default audio
        val q = play("noite-na-cidade")
        assertTrue(q.playing())
        assertEquals(0, q.audioList.childCount)
        assertTrue(q.findViewById<TextView>(R.id.original_button).up())
        // With no audio renditions in the playlist, Original has no language to prefer, so the
        // preference list stays empty.
        assertEquals(emptyList<String>(), q.trackSelector.parameters.preferredAudioLanguages)
    }

    @Test
    fun optionMenuPausesAndBackResumesOnlyWhatWasPlaying() {
        val p = play("o-grande-rio")
        assertTrue(p.playing())
        val menu = p.findViewById<View>(R.id.config_menu)
        // Opening the option menu pauses by clearing playWhenReady.
        menu.up()
        assertFalse(p.player.playWhenReady)
        // Back closes the menu and resumes, because the player was playing when the menu opened.
        p.onKeyUp(KeyEvent.KEYCODE_BACK, null)
        assertTrue(p.playing())
        // Pausing by hand before opening the menu means back must close the menu and leave
        // playback paused.
        p.playPause.up()
        menu.up()
        p.onKeyUp(KeyEvent.KEYCODE_BACK, null)
        assertFalse(p.optionMenuIsOpen || p.player.playWhenReady)
    }

    @Test
    fun overlayOpensOnAKeyAndClosesAfterSixSeconds() {
        val p = play("o-grande-rio")
        val shown = { listOf(p.seekbarArea, p.headerArea).map { it.visibility == View.VISIBLE } }
        assertEquals(listOf(false, false), shown())
        // A DPAD_DOWN release on the play/pause button opens both overlay areas.
        p.playPause.up(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf(true, true), shown())
        // idle advances the clock exactly. At 5.9 s both areas still show, and 200 ms more hides
        // them, which places the timeout between 5.9 and 6.1 s.
        idle(5_900)
        assertEquals(listOf(true, true), shown())
        idle(200)
        assertEquals(listOf(false, false), shown())
    }

    @Test
    fun savesTheTimeAfterTwentySecondsAndBackReopensTheDetails() {
        val p = play("aventura-no-mar", "3")
        assertTrue(p.playing())
        // Counts saves that carry the starting 3 seconds and the login token from userData; the
        // prefix ends at the token.
        val saved = { Backend.requested("POST /vod/time?vod=aventura-no-mar&seconds=3&t=${token()}").size }
        idle(19_500)
        assertEquals(0, saved())
        // No save was logged by 19.5 s, and drive then steps until exactly one arrives, so the
        // first save comes after 19.5 s of clock time.
        assertTrue(drive { saved() == 1 })
        // Back from a title started at 3 s opens DetailActivity for the same title instead of just
        // closing.
        p.onKeyUp(KeyEvent.KEYCODE_BACK, null)
        shadowOf(p).nextStartedActivity.run {
            assertEquals(DetailActivity::class.java.name, component!!.className)
            assertEquals("aventura-no-mar", getStringExtra("vodName"))
        }
        // This player differs from the first only by its default currentTime of "0". Here back
        // just finishes the activity and starts nothing.
        val q = play("aventura-no-mar")
        q.onKeyUp(KeyEvent.KEYCODE_BACK, null)
        assertTrue(q.isFinishing)
        assertNull(shadowOf(q).nextStartedActivity)
    }

    @Test
    fun refusedPlaylistShowsTheErrorAndRetryLoadsAgain() {
        val p = play("nada")
        // The backend refuses this title's media requests, so the error frame appears with the
        // player's error string.
        assertTrue(drive { p.errorFrame.visibility == View.VISIBLE })
        assertEquals(p.getString(R.string.vod_player_error), p.errorMessage.s())
        // Counts every request under this title's media path, so any reload after retry raises the
        // count.
        val asked = { Backend.requested("GET /media/v/nada/").size }
        val n = asked()
        assertTrue(p.btnRetry.up())
        // Retry hides the error frame at once, before the reload has answered.
        assertEquals(View.GONE, p.errorFrame.visibility)
        assertTrue(drive { asked() > n })
        // A refused token renewal on opening shows the error too
        Backend.server.endSessions("maria")
        val q = play("o-grande-rio")
        assertTrue(drive { q.errorFrame.visibility == View.VISIBLE })
    }
}
