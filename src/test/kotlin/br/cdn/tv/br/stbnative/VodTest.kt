/*
 * Robolectric tests of the VOD screens: VodActivity's home rows and side menu, the search
 * fragment's debounce and messages, DetailActivity's title, episodes and play button, and the
 * timed token renewal. vod() logs in first, notes the clock in t0, and then builds VodActivity,
 * keeping its controller for end(). Assertions poll with drive, move the clock with idle, and
 * check the requests Backend.server logged.
 */
package br.cdn.tv.br.stbnative

import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as CENTER
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import br.cdn.tv.br.stbnative.compose.search.SearchFragment
import br.cdn.tv.br.stbnative.data.remote.responses.CategoryDTO
import br.cdn.tv.br.stbnative.data.remote.responses.VodDTO
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.presentation.VodActivity
import br.cdn.tv.br.stbnative.presentation.VodHome
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import br.cdn.tv.br.stbnative.presenter.BannerPresenter
import br.cdn.tv.br.stbnative.presenter.ItemPresenter
import br.cdn.tv.br.stbnative.utils.Common
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class VodTest {
    /**
     * Stays null in tests that never call vod(), and end() then does nothing.
     */
    private var vod: ActivityController<VodActivity>? = null
    private var t0 = 0L // before VodActivity's start (its setup moves the clock)

    @After
    fun end() { vod?.destroy() } // else its renewal timer outlives the test

    /**
     * t0 is read after logIn but before setup, because setup itself advances the clock. The
     * renewal test measures its timing from t0.
     */
    private fun vod(): VodActivity = logIn().let { t0 = SystemClock.uptimeMillis(); Robolectric.buildActivity(VodActivity::class.java).setup().also { vod = it }.get() }
    private fun VodActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)
    /**
     * Sends a DPAD_CENTER release to a menu button through the activity's own onKey, as a remote
     * press would.
     */
    private fun VodActivity.menu(id: Int) = onKey(findViewById(id), CENTER, KeyEvent(KeyEvent.ACTION_UP, CENTER))
    /**
     * Assumes an ArrayObjectAdapter of VodDTO and lists its names in adapter order.
     */
    private fun ObjectAdapter.names() = (this as ArrayObjectAdapter).unmodifiableList<VodDTO>().map { it.name }

    @Test
    fun homeShowsOneRowPerCategoryAndDpadSlidesTheMenu() {
        val a = vod()
        val home = a.shown() as VodHome
        // Waits for three category rows before reading them by index 0 to 2.
        assertTrue(drive { home.adapter?.size() == 3 })
        val rows = (0..2).map { home.adapter.get(it) as ListRow }
        assertEquals(listOf("Destaques", "Filmes", "Séries"), rows.map { it.headerItem.name })
        assertEquals(listOf(listOf("o-grande-rio", "a-casa"), listOf("o-grande-rio", "noite-na-cidade", "aventura-no-mar"),
            listOf("a-casa")), rows.map { it.adapter.names() })
        assertEquals(listOf(true, false, false), rows.map { it.adapter.getPresenter(null) is BannerPresenter })
        assertTrue(rows[2].adapter.getPresenter(null) is ItemPresenter)
        assertEquals(View.GONE, a.findViewById<View>(R.id.loading_spinner_screen).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.container).visibility)
        assertTrue(drive { home.view!!.findViewById<TextView>(R.id.headerItem)?.s() == "Destaques" })

        val nav = a.findViewById<View>(R.id.blfNavBar)
        // Polls until the nav bar width equals p percent as Common computes it: 6 when collapsed,
        // 22 when opened.
        val width = { p: Int -> drive { nav.layoutParams.width == Common.getWidthInPercent(a, p) } }
        assertTrue(width(6))
        // A DPAD_LEFT press on the home button opens the menu, and a DPAD_RIGHT release through
        // the activity closes it.
        a.onKey(a.findViewById(R.id.btn_home), KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(width(22))
        a.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(width(6))
    }

    @Test
    fun searchShowsMatchesAfterTheDebounceAndItsMessages() {
        val a = vod()
        a.menu(R.id.btn_search)
        assertTrue(drive { (a.shown() as? SearchFragment)?.view != null })
        val s = a.shown() as SearchFragment
        val input = a.findViewById<EditText>(R.id.search_input)
        // Counts searches for q with the login token. Because the prefix runs up to "&t=", q=gra
        // does not also count q=grande.
        val asked = { q: String -> Backend.requested("GET /vod/search?q=$q&t=${token()}").size }
        // The text is replaced after 500 ms of clock time, so only the last text should be
        // searched.
        input.setText("gra")
        idle(500)
        input.setText("grande")
        idle(900)
        assertEquals(0, asked("grande"))
        assertTrue(drive { s.listFragment.adapter.names() == listOf("o-grande-rio") })
        // The earlier text "gra" was never sent.
        assertEquals(0, asked("gra"))
        assertEquals(View.INVISIBLE, s.messageText.visibility)
        val says = { id: Int -> s.messageText.visibility == View.VISIBLE && s.messageText.s() == a.getString(id) }
        // With two characters, the message shows and the list empties at once, with no clock
        // advance.
        input.setText("gr")
        assertTrue(says(R.string.like_looking_special) && s.listFragment.adapter.size() == 0)
        input.setText("zzzz")
        assertTrue(drive { says(R.string.unfortunately_find_results_search) })
        // Ending the sessions removes their tokens on the server, which then answers 401. The next
        // search therefore fails and shows the error message.
        Backend.server.endSessions("maria")
        input.setText("casa")
        assertTrue(drive { says(R.string.error_try_search) })
    }

    @Test
    fun detailsShowTheTitleAndEpisodesAndPlayFromTheSavedTime() {
        logIn()
        // Stores 125 s for this title and account, which the info response returns as currentTime.
        runBlocking { VodService(app).updateTime("a-casa", 125) }
        val a = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(app, DetailActivity::class.java).putExtra("vodName", "a-casa")).setup().get()
        assertTrue(drive { a.findViewById<TextView>(R.id.detail_title).s() == "A Casa" })
        assertEquals("Série: os segredos de uma casa antiga no interior.", a.findViewById<TextView>(R.id.detail_description).s())
        a.findViewById<View>(R.id.btn_play).performClick()
        shadowOf(a).nextStartedActivity.run {
            assertEquals(PlaybackActivity::class.java.name, component!!.className)
            // currentTime arrives as a string extra, the same form PlaybackTest passes to
            // PlaybackActivity.
            assertEquals(listOf("A Casa", "a-casa", "125"), listOf("title", "vodName", "currentTime").map { getStringExtra(it) })
        }
        val episodes = a.findViewById<HorizontalGridView>(R.id.episodes_list)
        // Waits for both the adapter and the laid-out children, because the click below needs a
        // child view.
        assertTrue(drive { episodes.adapter?.itemCount == 2 && episodes.childCount == 2 })
        // Positive heights show that layout has run on the detail views.
        assertTrue(listOf(R.id.detail_title, R.id.btn_play).all { a.findViewById<View>(it).height > 0 })
        episodes.getChildAt(1).performClick()
        assertEquals("a-casa-ep2", shadowOf(a).nextStartedActivity.getStringExtra("vodName"))
    }

    @Test
    fun renewsAtAThirdOfTheLifetimeAndTvEntryLeaves() {
        val a = vod()
        val data = { prefs.getString("userData", "") }
        val old = data()
        // Moves the clock to 1,199 s after t0. That is just under a third of the 3,600 s lifetime
        // (1,200 s), so userData must still be unchanged.
        idle(t0 + 1_199_000 - SystemClock.uptimeMillis())
        assertEquals(old, data())
        // Steps 100 ms at a time until userData changes, then requires that to happen before 1,230
        // s after t0. The renewal therefore lands between 1,199 s and 1,230 s.
        assertTrue(drive(100) { data() != old })
        assertTrue(SystemClock.uptimeMillis() - t0 < 1_230_000)
        // The TV entry of the menu finishes VodActivity.
        a.menu(R.id.btn_tv)
        assertTrue(a.isFinishing)
    }

    /**
     * Pins the exact JSON text that toJson produces, including the key names and their order.
     */
    @Test
    fun categoryToJson() = assertEquals("""{"theme":"banner","title":"D","vods":[{"name":"n","title":"T","selling":true}]}""",
        CategoryDTO("banner", "D", listOf(VodDTO("n", "T", true))).toJson())
}
