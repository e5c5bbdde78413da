/*
 * A full-screen live channel player. It parses the channel list from its arguments and the session
 * from stored preferences, builds an ExoPlayer, starts the current channel and schedules token
 * renewal. Key presses from the host activity either work the side menu or step through the
 * channels with wrap-around, and each step restarts playback with the name overlay. Playback and
 * token refresh run as coroutine jobs: starting a new one cancels the last, so at most one of each
 * is active. A failing channel is retried three times, two seconds apart, and then the network
 * screen replaces this fragment.
 */
package br.cdn.tv.br.stbnative.channel

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.compose.confirmEmail.EmailConfirmActivity
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.network.NetworkFragment
import br.cdn.tv.br.stbnative.presentation.VodActivity
import br.cdn.tv.br.stbnative.util.getImage
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Date

class PlayerFragment : Fragment() {
    var token: String? = null
    var rtoken: String? = null
    var username: String? = null
    var managerUrl = ""
    lateinit var exoView: PlayerView
    var exoPlayer: ExoPlayer? = null
    var navView: NavigationView? = null
    var economicMode = false
    /**
     * Epoch milliseconds after which checkTokenExpire forces an immediate refresh.
     */
    var expire = 0L
    /**
     * The delay in milliseconds before the first scheduled renewal, which is a tenth of the token
     * lifetime.
     */
    var tokenRenewTime = 0L
    var isNetWorkOut = false
    var shouldStopRetry = false
    /**
     * Setting this to true shows the current channel name for four seconds. Another true restarts
     * the timer, so fast zapping keeps the name visible until 4 s after the last change. Setting
     * false only stores the value.
     */
    var overlayToShow = false
        set(value) {
            field = value
            if (value) {
                overlay.text = channels[current].name
                overlay.visibility = View.VISIBLE
                // Removes the pending hide so that it cannot cut the new display short.
                handler.removeCallbacks(hideOverlay)
                handler.postDelayed(hideOverlay, 4000)
            }
        }

    private lateinit var channels: Array<ChannelDTO>
    private lateinit var trackSelector: DefaultTrackSelector
    private lateinit var channelImage: ImageView
    private lateinit var overlay: TextView
    private val handler = Handler(Looper.getMainLooper())
    private val hideOverlay = Runnable { overlay.visibility = View.GONE }
    /**
     * An index into channels, not a channel id.
     */
    private var current = 0
    /**
     * Counts failed attempts since the player last reached READY.
     */
    private var retries = 0
    private var playJob: Job? = null
    private var refreshJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_player, container, false)
        val pref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The channelList argument is a JSON array of ChannelDTO. It must hold at least one
        // channel, because the indexing and the modulo stepping assume it.
        channels = Gson().fromJson(requireArguments().getString("channelList"), Array<ChannelDTO>::class.java)
        // userData must hold a stored renewal reply as JSON; the token, economy flag and lifetime
        // all come from it.
        val userData = Gson().fromJson(pref.getString("userData", ""), AuthRenewResponseDTO::class.java)
        token = userData.token
        economicMode = userData.economic
        // Lifetime is in seconds. For example, 3600 gives an expiry one hour ahead and a renewal
        // delay of about 360000 ms.
        expire = now().time + userData.lifetime * 1000
        tokenRenewTime = (expire - now().time) / 10
        rtoken = pref.getString("rtoken", "")
        username = pref.getString("userName", "")
        managerUrl = Config(requireContext()).get(PropertiesEnum.BASE_URL)

        exoView = view.findViewById(R.id.exoView)
        channelImage = view.findViewById(R.id.channelImage)
        overlay = view.findViewById(R.id.overlay)
        navView = view.findViewById<NavigationView>(R.id.navView).apply {
            setNavigationItemSelectedListener {
                // Any selection closes the menu, and the listener always reports the item as
                // handled.
                visibility = View.GONE
                when (it.itemId) {
                    R.id.streaming -> startActivity(Intent(requireContext(), VodActivity::class.java))
                    R.id.logout -> lifecycleScope.launch {
                        LogoutTask(AuthService(requireContext()), this@PlayerFragment).execute()
                    }
                }
                true
            }
        }
        trackSelector = DefaultTrackSelector(requireContext())
        exoPlayer = ExoPlayer.Builder(requireContext()).setTrackSelector(trackSelector).build().apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Reaching READY ends an outage and gives the next failure a fresh set of
                    // three retries.
                    if (state == Player.STATE_READY) {
                        isNetWorkOut = false
                        retries = 0
                    }
                }
            })
        }
        exoView.player = exoPlayer

        play(false)
        refreshToken(tokenRenewTime)
        lifecycleScope.launch { VodMenuUpdater(VodService(requireContext()), this@PlayerFragment).execute() }
        // This value is stored as text. Only the exact string false opens the confirmation screen;
        // a missing key does not.
        if (pref.getString("validated_email", "") == "false") {
            startActivity(Intent(requireContext(), EmailConfirmActivity::class.java))
        }
        return view
    }

    private fun play(showOverlay: Boolean) {
        // Cancelling the old job stops a quick series of zaps from racing to start earlier
        // channels.
        playJob?.cancel()
        playJob = lifecycleScope.launch {
            ChannelPlayTask(ChannelService(requireContext()), this@PlayerFragment, channels[current], showOverlay).execute()
        }
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val nav = navView!!
        // While the menu shows, other keys move the focus through it
        if (nav.visibility == View.VISIBLE) {
            // Back or right closes the menu. Any other key returns false, so the system moves
            // focus through the menu items.
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false
            nav.visibility = View.GONE
            return true
        }
        when (keyCode) {
            // Wraps around. With 3 channels, down from index 2 gives 0, and up from 0 gives (0 + 3
            // - 1) % 3 = 2.
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_UP -> current = (current + 1) % channels.size
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> current = (current + channels.size - 1) % channels.size
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_LEFT -> {
                nav.visibility = View.VISIBLE
                nav.requestFocus()
                return true
            }
            else -> return false
        }
        // Only a channel step reaches this point, because menu keys and unknown keys have already
        // returned.
        play(true)
        return true
    }

    fun now() = Date()

    fun checkTokenExpire() {
        if (now().time > expire) refreshToken(0)
    }

    fun hasPoster(channel: ChannelDTO, audioOnly: Boolean) {
        if (audioOnly) {
            // The image path is appended to the base URL unchanged.
            getImage(managerUrl + channel.image, requireContext()).into(channelImage)
            channelImage.visibility = View.VISIBLE
        } else {
            channelImage.visibility = View.GONE
        }
    }

    fun checkRestrict() {
        trackSelector.setParameters(trackSelector.buildUponParameters().apply {
            // Economy mode caps video at SD size; otherwise the size constraints are cleared.
            if (economicMode) setMaxVideoSizeSd() else clearVideoSizeConstraints()
        })
    }

    fun refreshToken(delayMillis: Long) {
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch { TokenRefreshTask(delayMillis, this@PlayerFragment).execute() }
    }

    fun retryReconnection() {
        // This uses a post-increment. Calls made while retries is 0, 1 or 2 replay after 2 s,
        // which gives three retries; the fourth failure opens the network screen.
        if (retries++ < 3) {
            handler.postDelayed({ play(false) }, 2000)
        } else {
            shouldStopRetry = true
            parentFragmentManager.beginTransaction().replace(R.id.nav_container, NetworkFragment()).commit()
        }
    }

    fun clearSession() {
        requireActivity().runOnUiThread {
            // commit writes synchronously, so the preferences are already empty before the login
            // screen appears.
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().clear().commit()
            parentFragmentManager.beginTransaction().replace(R.id.nav_container, LoginFragment()).commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any pending overlay hides and retries so that none of them touches the released
        // player or the destroyed views.
        handler.removeCallbacksAndMessages(null)
        exoPlayer?.release()
        exoPlayer = null
    }
}
