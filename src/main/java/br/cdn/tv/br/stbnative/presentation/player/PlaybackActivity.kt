/*
 * Plays a VOD stream from an HLS playlist with ExoPlayer on a remote-driven screen. onCreate reads
 * the base URL and stored user data, binds the views, builds an empty player, reads the title, VOD
 * name and resume time from the intent, wires the key and scrub listeners, and then refreshes the
 * token; only a successful refresh loads the stream URL into the player. A seekbar and header
 * overlay appears on key presses and hides itself after a delay. An option menu lists the audio
 * and subtitle renditions from the multivariant playlist, applies each choice through the track
 * selector and moves a check icon between buttons. Main-looper handlers run token renewal, a
 * debounced watch-time save and overlay hiding, and onDestroy clears all of them before releasing
 * the player.
 */
package br.cdn.tv.br.stbnative.presentation.player

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import androidx.preference.PreferenceManager

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import com.google.gson.GsonBuilder

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaybackActivity : FragmentActivity() {
    private lateinit var playerView: PlayerView
    lateinit var player: ExoPlayer
    lateinit var trackSelector: DefaultTrackSelector
    lateinit var seekbar: DefaultTimeBar
    lateinit var playPause: ImageView
    lateinit var titleView: TextView
    lateinit var duration: TextView
    private lateinit var currentTime: TextView
    /**
     * True while the seekbar and header are shown; openOverlay, closeOverlay and onKeyUp all
     * branch on it.
     */
    private var overlayIsShowed: Boolean = false
    lateinit var seekbarArea: RelativeLayout
    lateinit var headerArea: ConstraintLayout
    private lateinit var optionButton: ImageView
    private lateinit var menuBg: View
    private lateinit var menuArea: FrameLayout
    private lateinit var disableSubtitlesButton: TextView
    private lateinit var originalAudioButton: TextView
    var optionMenuIsOpen: Boolean = false
    /**
     * Remembers whether opening the option menu paused playback, so closing the menu resumes only
     * in that case.
     */
    private var pausedByOptionMenu: Boolean = false
    var manifestIsLoaded: Boolean = false
    private lateinit var audioPlaylist: List<HlsMultivariantPlaylist.Rendition>
    private lateinit var closeCaptionList: List<HlsMultivariantPlaylist.Rendition>
    lateinit var audioList: LinearLayout
    lateinit var subtitlesList: LinearLayout
    /**
     * Currently checked audio button; it starts as the original-audio button, so the first audio
     * choice removes the check from that button.
     */
    private lateinit var latestAudioSelectedElement: TextView
    private lateinit var latestSubtitleSelectedElement: TextView
    private lateinit var keyEventsHandler: KeyEventsHandler
    private lateinit var config: Config
    internal lateinit var baseUrl: String
    var hasError = false
    private lateinit var returnBtn: ImageView
    var playerIsSeeking: Boolean = false
    internal var currentVodName: String? = null
    private lateinit var token: String
    private lateinit var pref: SharedPreferences
    lateinit var errorFrame: ConstraintLayout
    lateinit var loadingSpinner: ProgressBar
    lateinit var btnReturnInformation: TextView
    lateinit var btnRetry: TextView
    lateinit var errorMessage: TextView
    /**
     * Token lifetime from the refresh response, treated as seconds by routineUpdateToken; while it
     * is 0, renewal is rescheduled with no delay.
     */
    internal var expireTimeToken: Long = 0
    private var renewTokenTimer = Handler(Looper.getMainLooper())
    var alreadyUsedKeepWatchingTime = false
    private var updateWatchingTimer = Handler(Looper.getMainLooper())
    /**
     * Resume position in whole seconds taken from the intent; when it is above zero, finish
     * reopens the detail screen.
     */
    var keepWatchingTime: Long = 0


    /**
     * The order matters: config and views must exist before the player is built, keyEventsHandler
     * must exist before listeners and menu buttons use it, and renewToken runs last because it
     * needs the player, baseUrl and pref.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.watch_activity)
        initConfig()
        initViews()
        setupExoPlayer()
        loadInitialVideo()
        keyEventsHandler = KeyEventsHandler(this)
        loadEventListener()
        renewToken()
    }

    fun openOverlay() {
        // While the error frame is shown the overlay stays hidden.
        if (hasError) return
        seekbarArea.visibility = View.VISIBLE
        headerArea.visibility = View.VISIBLE

        // If the overlay is already visible, only the auto-close timer restarts, so each key press
        // keeps it open for another CLOSE_MENU_TIME.
        if (overlayIsShowed) {
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(::closeOverlay, CLOSE_MENU_TIME)
            return
        }

        // Clears every pending message on the shared handler, including an earlier closeOverlay,
        // before scheduling a new one.
        handler.removeCallbacksAndMessages(null)
        overlayIsShowed = true
        val bottom: Animation = AnimationUtils.loadAnimation(applicationContext, R.anim.show_seekbar)
        val top: Animation = AnimationUtils.loadAnimation(applicationContext, R.anim.show_header)
        seekbarArea.startAnimation(bottom)
        headerArea.startAnimation(top)
        handler.postDelayed(::closeOverlay, CLOSE_MENU_TIME)
    }

    private fun initConfig() {
        config = Config(this)
        baseUrl = config.get(PropertiesEnum.BASE_URL)
        pref = PreferenceManager.getDefaultSharedPreferences(this)

        val userDataString = pref.getString("userData", "")
        // Expects the stored userData preference to hold JSON that maps to AuthResponseDTO with a
        // token field.
        val authRes = GsonBuilder().create().fromJson(userDataString, AuthResponseDTO::class.java)
        token = authRes.token
    }

    private fun initViews() {
        playerView = findViewById(R.id.video_view)
        seekbar = findViewById(R.id.seek_bar)
        playPause = findViewById(R.id.btn_play_pause)
        titleView = findViewById(R.id.watching_name)
        duration = findViewById(R.id.duration)
        currentTime = findViewById(R.id.current_time)
        seekbarArea = findViewById(R.id.seek_area)
        headerArea = findViewById(R.id.header)
        optionButton = findViewById(R.id.config_menu)
        menuBg = findViewById(R.id.option_menu_background)
        menuArea = findViewById(R.id.option_menu_area)
        disableSubtitlesButton = findViewById(R.id.disable_subtitles)
        originalAudioButton = findViewById(R.id.original_button)
        audioList = findViewById(R.id.dub_list)
        subtitlesList = findViewById(R.id.subtitles_list)
        returnBtn = findViewById(R.id.returnBtn)
        loadingSpinner = findViewById(R.id.loading_spinner)
        btnRetry = findViewById(R.id.btn_retry)
        errorMessage = findViewById(R.id.error_message)
        errorFrame = findViewById(R.id.error_player_frame)
        btnReturnInformation = findViewById(R.id.returnInformationBtn)
        // Both audio and subtitle choices start on their default buttons, which updateCheckedIcon
        // later clears when another option is picked.
        latestAudioSelectedElement = originalAudioButton
        latestSubtitleSelectedElement = disableSubtitlesButton
    }

    private fun setupExoPlayer() {
        trackSelector = DefaultTrackSelector(this)
        player =
            ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build()

        playerView.player = player
        // The player is prepared with no media; renewToken supplies the source once a token is
        // refreshed.
        player.prepare()
    }

    private fun loadInitialVideo() {
        // The non-null assertion throws if the activity is started without extras.
        val extras = intent.extras!!
        val title = extras.getString("title")
        currentVodName = extras.getString("vodName")

        val stringTime = extras.getString("currentTime")
        // Drops the fractional part before parsing, so "123.45" becomes 123 and a missing value
        // becomes 0; any other text that is not a whole number throws NumberFormatException.
        keepWatchingTime = stringTime?.substringBefore('.')?.toLong() ?: 0

        titleView.text = title
    }

    private fun loadEventListener() {
        playPause.setOnKeyListener(keyEventsHandler)
        optionButton.setOnKeyListener(keyEventsHandler)
        originalAudioButton.setOnKeyListener(keyEventsHandler)
        disableSubtitlesButton.setOnKeyListener(keyEventsHandler)
        returnBtn.setOnKeyListener(keyEventsHandler)
        btnRetry.setOnKeyListener(keyEventsHandler)
        btnReturnInformation.setOnKeyListener(keyEventsHandler)

        player.addListener(PlayerListeners(this))

        // Each remote step on the seekbar moves the position by 10000 ms.
        seekbar.setKeyTimeIncrement(10000)
        seekbar.addListener(object : TimeBar.OnScrubListener {
            // Scrubbing sets playerIsSeeking so onTimeUpdated stops moving the seekbar, and keeps
            // the overlay open.
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                playerIsSeeking = true
                openOverlay()
            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                playerIsSeeking = true
                openOverlay()
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                // The seek happens only when scrubbing stops; start and move only update state.
                player.seekTo(position)
                playerIsSeeking = false
            }
        })
    }

    /**
     * The exit animations start, but visibility is set to GONE right away, and focus goes back to
     * the player view.
     */
    fun closeOverlay() {
        val bottom: Animation = AnimationUtils.loadAnimation(applicationContext, R.anim.out_seekbar)
        val top: Animation = AnimationUtils.loadAnimation(applicationContext, R.anim.out_header)
        seekbarArea.startAnimation(bottom)
        headerArea.startAnimation(top)
        overlayIsShowed = false
        seekbarArea.visibility = View.GONE
        headerArea.visibility = View.GONE

        playerView.requestFocus()
        handler.removeCallbacksAndMessages(null)
    }

    fun loadAudioList() {
        // The unchecked cast throws unless the current manifest is an HLS manifest, so this must
        // run after the playlist has loaded.
        val multivariantPlaylist =
            (player.currentManifest as HlsManifest).multivariantPlaylist
        audioPlaylist = multivariantPlaylist.audios

        // Don't create this menus if there is only one audio available:
        if (audioPlaylist.size == 1) {
            // With a single rendition no buttons are added, and pointing down-focus at itself
            // keeps focus on the original button.
            originalAudioButton.nextFocusDownId = originalAudioButton.id
            return
        }

        // Each rendition except the one named Original gets a button; only the rendition at the
        // last index sets the focus stop, so if that rendition is Original, no created button gets
        // it. Nothing here clears audioList, so each call adds another set of buttons.
        audioPlaylist.forEachIndexed { idx, it ->
            if (it.name != "Original") {
                val isLastItem = idx == (audioPlaylist.lastIndex)
                createOptionMenu(it.name, audioList, it.groupId, isLastItem)
            }
        }
    }

    fun loadSubtitlesList() {
        // Same cast precondition as loadAudioList: an HLS manifest must already be loaded.
        val multivariantPlaylist =
            (player.currentManifest as HlsManifest).multivariantPlaylist
        closeCaptionList = multivariantPlaylist.subtitles

        // Don't create this menus if there are no subtitles available:
        if (closeCaptionList.isEmpty()) {
            return
        }

        // Each subtitle rendition gets a button with no last-element focus stop; the container is
        // not cleared first.
        closeCaptionList.forEach {
            createOptionMenu(it.name, subtitlesList, it.groupId)
        }
    }

    private fun createOptionMenu(
        optionText: String,
        container: LinearLayout,
        type: String,
        lastElement: Boolean = false
    ) {
        // Reinterprets the name's Latin-1 bytes as UTF-8; handleAudioButton and handleSubtitleButton
        // repeat the same conversion so their label comparison matches the button text.
        var optionName = optionText.toByteArray(charset("ISO-8859-1"))
        optionName = optionName.toString(charset("UTF-8")).toByteArray()

        val button = AppCompatTextView(this)

        // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so this is the
        // dimension resource in pixels.
        val scaledVerticalPadding =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.player_menu_option_padding_vertical),
                resources.displayMetrics
            ).toInt()

        button.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        button.id = View.generateViewId()
        // The group ID becomes the tag, and updateCheckedIcon treats only the tag "audio" as an
        // audio button; any other group ID is handled as a subtitle.
        button.tag = type //audio/subtitle
        button.text = optionName.toString(Charsets.UTF_8)
        button.isFocusable = true
        // An unchecked option has 73dp of left padding; updateCheckedIcon reduces it to 40dp when
        // the check icon is drawn in that space.
        button.setPadding(
            dpToPx(73),
            scaledVerticalPadding,
            dpToPx(40),
            scaledVerticalPadding
        )
        button.compoundDrawablePadding = dpToPx(9)
        button.setBackgroundResource(R.drawable.option_selected)
        button.setTextColor(resources.getColor(android.R.color.white))
        button.gravity = Gravity.CENTER_VERTICAL

        button.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.player_menu_option_font)
        )
        button.typeface = ResourcesCompat.getFont(this, R.font.inter_regular)
        // Pointing left-focus at itself keeps the left key from moving focus out of the menu.
        button.nextFocusLeftId = button.id
        if (lastElement) {
            button.nextFocusDownId = button.id
            button.nextFocusForwardId = button.id
        }
        container.addView(button)
        button.setOnKeyListener(keyEventsHandler)
    }

    fun handleOriginalButton() {
        updateCheckedIcon(originalAudioButton)

        // Assumes loadAudioList has run (audioPlaylist is lateinit) and that index 0 is the
        // original track; with no separate renditions the default audio is preferred.
        val parametersBuilder = trackSelector.parameters.buildUpon()
        trackSelector.setParameters(
            parametersBuilder.setPreferredAudioLanguage(audioPlaylist.firstOrNull()?.format?.language)
                .build()
        )
    }

    fun handleDisableSubtitleButton() {
        updateCheckedIcon(disableSubtitlesButton)
        // Turns off the renderer at index 2; handleSubtitleButton turns the same index back on.
        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(2, true))
    }

    fun routineUpdateToken() {
        // Cancels any pending renewal, so repeated calls leave only one scheduled run.
        renewTokenTimer.removeCallbacksAndMessages(null)
        // A lifetime of 3600 gives 3600 / 4 = 900, so renewal runs after 900000 ms, a quarter of
        // the lifetime. Integer division means a lifetime of 10 gives 2000 ms. renewToken's
        // success path calls this again and replaces the run scheduled here.
        renewTokenTimer.postDelayed({
            renewToken()
            routineUpdateToken()
        }, (expireTimeToken / 4) * 1000)
    }

    private fun dpToPx(dp: Int): Int {
        // Rounds to the nearest pixel: at density 1.5, 73dp gives 109.5 + 0.5 = 110 px.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun dpToPx(dp: Double): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    fun updateVodWatchingTime() {
        // Acts as a debounce: each call cancels the pending save, so only the last call in a 20 s
        // window writes.
        updateWatchingTimer.removeCallbacksAndMessages(null)
        // The position is read now, in whole seconds (95400 ms becomes 95), not when the delayed
        // save runs.
        val currTime = player.currentPosition / 1000

        updateWatchingTimer.postDelayed({
            lifecycleScope.launch(Dispatchers.IO) {
                // guard clause
                if (currentVodName.isNullOrEmpty()) return@launch

                val service = VodService(applicationContext)
                service.updateTime(currentVodName!!, currTime.toInt())
            }
        }, 20000L)
    }

    private fun renewToken() {
        // With no stored refresh token the coroutine returns at once, so no media is loaded and no
        // renewal is scheduled.
        val rToken = pref.getString("rtoken", "")
        val edit = pref.edit()

        lifecycleScope.launch(Dispatchers.IO) {
            if (rToken.isNullOrEmpty()) return@launch
            val service = AuthService(applicationContext)
            val res = service.refreshToken(rToken)
            when (res.status) {
                Status.SUCCESS -> {
                    // The new token is saved under "token" and also placed in the playlist URL
                    // together with the VOD name.
                    edit.putString("token", res.data!!.token)
                    edit.apply()

                    val url = "$baseUrl/media/v/${currentVodName}/a/playlist.m3u8?vod=${currentVodName}&t=${res.data!!.token}"

                    withContext(Dispatchers.Main) {
                        val item = MediaItem.fromUri(url)
                        // Playback is stopped and the position captured before the source is
                        // replaced, so the seek that follows resumes at the same point.
                        player.playWhenReady = false
                        val currTime = player.currentPosition
                        // The new lifetime is stored before routineUpdateToken runs, because that
                        // method computes its delay from this value.
                        expireTimeToken = res.data!!.lifetime
                        val source =
                            HlsMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))

                        player.setMediaItem(item)
                        player.setMediaSource(source)
                        player.seekTo(currTime)
                        routineUpdateToken()
                    }
                }
                Status.ERROR -> {
                    Log.i("VOD-PLAYER", res.message.toString())
                    withContext(Dispatchers.Main) {
                        // Nothing loaded yet: the error frame shows instead of a blank player
                        if (player.mediaItemCount == 0) {
                            showPlayerError()
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    fun showPlayerError() {
        hasError = true
        // hasError makes openOverlay and onKeyUp ignore normal input until the activity finishes.
        loadingSpinner.visibility = View.GONE
        errorMessage.text = getString(R.string.vod_player_error)
        errorFrame.visibility = View.VISIBLE
        btnRetry.requestFocus()
    }

    fun openOptionMenu() {
        val anim = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in)

        // A half-transparent black backdrop behind the menu; closeOptionMenu swaps in a fully
        // transparent one.
        val color = ColorDrawable(Color.parseColor("#80000000"))
        menuBg.startAnimation(anim)
        menuArea.visibility = View.VISIBLE
        menuBg.background = color
        menuBg.visibility = View.VISIBLE
        optionMenuIsOpen = true
        // Pauses while the menu is open; closeOptionMenu resumes only what it paused.
        pausedByOptionMenu = player.isPlaying
        if (player.isPlaying) {
            playPause()
        }
        // Focus starts on the disable-subtitles button.
        disableSubtitlesButton.requestFocus()
    }

    private fun closeOptionMenu() {
        val color = ColorDrawable(Color.parseColor("#00000000"))
        menuArea.visibility = View.GONE
        menuBg.background = color
        menuBg.visibility = View.GONE
        // pausedByOptionMenu is not reset here; the next openOptionMenu overwrites it.
        if (pausedByOptionMenu) {
            playPause()
        }
        optionMenuIsOpen = false
    }

    fun handleAudioButton(view: View) {
        val text = (view as TextView).text

        // Finds the rendition whose converted name equals the button text; with no match the
        // method returns without moving the check icon.
        val item = audioPlaylist.find {
            it.name.toByteArray(charset("ISO-8859-1")).toString(charset("UTF-8")) == text
        } ?: return

        updateCheckedIcon(view)

        val parametersBuilder = trackSelector.parameters.buildUpon()
        // The choice is applied as a preferred language, so renditions that share a language are
        // not told apart.
        trackSelector.setParameters(
            parametersBuilder.setPreferredAudioLanguage(item.format.language).build()
        )
    }

    fun handleSubtitleButton(view: View) {
        val text = (view as TextView).text

        val item = closeCaptionList.find {
            it.name.toByteArray(charset("ISO-8859-1")).toString(charset("UTF-8")) == text
        } ?: return

        updateCheckedIcon(view)

        // Re-enables the renderer at index 2 that handleDisableSubtitleButton turns off, then
        // prefers the chosen rendition's text language.
        this.trackSelector.setParameters(
            this.trackSelector
                .buildUponParameters()
                .setRendererDisabled(2, false)
                .setPreferredTextLanguage(item.format.language)
        )
    }

    private fun updateCheckedIcon(optionView: TextView) {
        val tag = optionView.tag
        val checkImg =
            ContextCompat.getDrawable(this, R.drawable.ic_check)

        val scaledVerticalPadding =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.player_menu_option_padding_vertical),
                resources.displayMetrics
            ).toInt()

        // Each group keeps its own last selection, so checking an audio option never clears a
        // subtitle check.
        if (tag == "audio") {
            // The previous selection returns to the unchecked layout, with the 73dp left padding
            // and no icon.
            latestAudioSelectedElement.setPadding(
                dpToPx(73),
                scaledVerticalPadding,
                0,
                scaledVerticalPadding
            )
            latestAudioSelectedElement.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0
            )

            latestAudioSelectedElement = optionView
        } else {
            latestSubtitleSelectedElement.setPadding(
                dpToPx(73),
                scaledVerticalPadding,
                0,
                scaledVerticalPadding
            )
            latestSubtitleSelectedElement.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0
            )

            latestSubtitleSelectedElement = optionView
        }

        // The new selection gets the check drawable on its left with reduced left padding, so the
        // label stays in place.
        optionView.setPadding(dpToPx(40), scaledVerticalPadding, 0, scaledVerticalPadding)
        optionView.setCompoundDrawablesWithIntrinsicBounds(
            checkImg,
            null,
            null,
            null
        )
    }

    fun onTimeUpdated() {
        // The one-second refresh loop stops when playback stops; it runs again only if called
        // again.
        if (!player.isPlaying) {
            return
        }
        currentTime.text = formatDuration(player.currentPosition)
        playerView.postDelayed(::onTimeUpdated, 1000)
        // While the user scrubs, the clock text still updates but the seekbar thumb is not moved,
        // so it does not jump back under the user.
        if (playerIsSeeking) return
        seekbar.setPosition(player.currentPosition)
    }

    fun playPause() {
        // Uses isPlaying rather than playWhenReady, so while buffering this sets playWhenReady to
        // true instead of pausing.
        player.playWhenReady = !player.isPlaying
    }

    override fun finish() {
        // A positive resume time means playback started from the detail screen; CLEAR_TOP returns
        // to that detail activity for the same VOD.
        if (keepWatchingTime > 0L) {
            val intent = Intent(this, DetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            intent.putExtra("vodName", currentVodName)
            startActivity(intent)
        }
        super.finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // In the error state every key is consumed and only back does anything: it exits.
        if (hasError) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish()
            }
            return true
        }

        // Back closes the innermost layer first: the option menu, then the overlay, and exits only
        // when neither is open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (optionMenuIsOpen) {
                closeOptionMenu()
            } else if (overlayIsShowed) {
                closeOverlay()
            } else {
                finish()
            }
            return true
        }

        // Left/right focus the seekbar, any other key focuses play/pause
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Left and right open the overlay with focus on the seekbar only when nothing is open;
            // otherwise they fall through to normal focus movement.
            if (!optionMenuIsOpen && !overlayIsShowed) {
                openOverlay()
                seekbar.requestFocus()
            }
        } else if (!optionMenuIsOpen && !overlayIsShowed) {
            openOverlay()
            playPause.requestFocus()
        }
        // Returns false, so keys other than back keep their default handling after the overlay is
        // opened.
        return false
    }

    override fun onDestroy() {
        // All four handlers are cleared before release so no delayed callback touches a released
        // player.
        handler.removeCallbacksAndMessages(null)
        afterSeekingDelay.removeCallbacksAndMessages(null)
        renewTokenTimer.removeCallbacksAndMessages(null)
        updateWatchingTimer.removeCallbacksAndMessages(null)
        player.release()
        super.onDestroy()
    }

    /**
     * Schedules overlay auto-close; openOverlay and closeOverlay clear all of its messages, so it
     * should carry nothing else.
     */
    val handler = Handler(Looper.getMainLooper())
    val afterSeekingDelay = Handler(Looper.getMainLooper())

    companion object {
        // The overlay hides 6000 ms after the last openOverlay call.
        private const val CLOSE_MENU_TIME = 6000L
    }

    /**
     * HTTP data source factory that renewToken uses to build each HLS media source.
     */
    internal val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
}
