/*
 * Hosts the video-on-demand screens behind a collapsible side navigation bar and keeps the stored
 * session token renewed while the screen is alive. The Search and Home buttons swap the fragment
 * in the container, and each swap collapses the bar. The TV button closes this activity. The bar
 * is widened by left presses and narrowed by right, back or a fragment swap, with sideMenuIsOpen
 * keeping key handlers from repeating an animation. Token renewal is a loop: renewTokenTimer
 * schedules renewToken, and each successful renewal schedules the next timer.
 */
package br.cdn.tv.br.stbnative.presentation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.toColorInt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.leanback.widget.BrowseFrameLayout
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.compose.search.SearchFragment
import br.cdn.tv.br.stbnative.util.getImage
import br.cdn.tv.br.stbnative.utils.Common
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.google.gson.GsonBuilder

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(FragmentActivity::class)
class VodActivity : Hilt_VodActivity(), View.OnKeyListener {
    private lateinit var navBar: BrowseFrameLayout
    private lateinit var backgroundView: View
    private lateinit var fragmentContainer: FrameLayout
    private lateinit var loading: FrameLayout
    /**
     * The button currently shown as activated; onKey moves the activated state from it to the
     * newly pressed button.
     */
    private lateinit var lastSelectedMenu: View
    private lateinit var btnSearch: LinearLayout
    private lateinit var btnHome: LinearLayout
    private lateinit var btnTv: LinearLayout
    private lateinit var customerLogo: ImageView
    private lateinit var config: Config

    var reconnectAttempts = 0
    var reconnectPeriodTry = 5
    private val handlerRenewToken = Handler(Looper.getMainLooper())

    // Consecutive failed token renewals
    private var renewTimeAttempt = 0

    /**
     * Starts true, so the first commit from onCreate runs closeMenu and collapses the bar.
     */
    private var sideMenuIsOpen: Boolean = true
    /**
     * Holds one of "search", "home" or "tv", and switchToLastSelectedMenu matches on these exact
     * strings, so they must stay in sync.
     */
    private var selectedMenu: String = "home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vod_activity)

        fragmentContainer = findViewById(R.id.container)
        navBar = findViewById(R.id.blfNavBar)
        backgroundView = findViewById(R.id.backgroundView)
        customerLogo = findViewById(R.id.customer_logo)
        btnSearch = findViewById(R.id.btn_search)
        btnHome = findViewById(R.id.btn_home)
        btnTv = findViewById(R.id.btn_tv)
        loading = findViewById(R.id.loading_spinner_screen)

        btnSearch.setOnKeyListener(this)
        btnHome.setOnKeyListener(this)
        btnTv.setOnKeyListener(this)

        lastSelectedMenu = btnHome
        lastSelectedMenu.isActivated = true

        config = Config(this)

        // The logo is fetched from the configured base URL at its original pixel size, with a
        // cross-fade once loaded.
        val logoURL = config.get(PropertiesEnum.BASE_URL) + "/logo/main-logo.png";
        getImage(logoURL,this)
            .load(logoURL)
            .transition(DrawableTransitionOptions.withCrossFade())
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .into(customerLogo)

        // Renewal is scheduled before the first fragment is shown, and it runs independently of
        // which screen is active.
        renewTokenTimer()
        changeFragment(VodHome())
    }

    /**
     * Replaces whatever fragment is in the container, so only one screen is held at a time and
     * nothing is added to the back stack.
     */
    fun changeFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.commit()

        // The runnable marks the menu closed and shrinks the bar, so any navigation through this
        // method leaves the bar collapsed.
        transaction.runOnCommit {
            sideMenuIsOpen = false
            closeMenu()
        }
    }

    /**
     * Always returns false, so the focused button still gets its default handling, such as focus
     * movement, after these checks.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // There is no action check, so both the down and up events reach this branch; the
            // sideMenuIsOpen guard lets only the first of them open the menu.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (!sideMenuIsOpen) {
                    switchToLastSelectedMenu()
                    openMenu()
                    sideMenuIsOpen = true
                }
            }

            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                // Acting only on release avoids firing twice for one press, once on down and once
                // on up.
                if (event?.action == KeyEvent.ACTION_UP) {
                    lastSelectedMenu.isActivated = false
                    v?.isActivated = true
                    lastSelectedMenu = v!!

                    when (v.id) {
                        R.id.btn_search -> {
                            selectedMenu = "search"
                            changeFragment(SearchFragment())
                        }

                        R.id.btn_home -> {
                            selectedMenu = "home"
                            changeFragment(VodHome())
                        }

                        R.id.btn_tv -> {
                            selectedMenu = "tv"
                            // Closes this activity instead of swapping a fragment.
                            finish()
                        }
                    }
                }
            }
        }

        return false
    }

    // TODO: ERROR HANDLING
    internal fun renewTokenTimer() {
        val prefs =
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val authRaw = prefs.getString("userData", "")
        val gson = GsonBuilder().create()
        val userData = gson.fromJson(authRaw, AuthResponseDTO::class.java)

        val renewDelay = (userData.lifetime * 1000) / 3
        handlerRenewToken.postDelayed({ renewToken() }, renewDelay)
    }


    // TODO: ERROR HANDLING
    internal fun renewToken() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val rtoken = prefs.getString("rtoken", "")
        val editor = prefs.edit()

        val authRequest = AuthService(applicationContext)

        // The network call runs on the IO dispatcher inside lifecycleScope, so it is cancelled
        // when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val response = authRequest.refreshToken(rtoken!!)

            when (response.status) {
                Status.SUCCESS -> {
                    renewTimeAttempt = 0

                    response.data?.let {
                        val gson = GsonBuilder().create()
                        // The renewed response replaces "userData", and the next renewTokenTimer
                        // reads it back as AuthResponseDTO, so its lifetime must map onto that
                        // class's field.
                        val userData = gson.toJson(it, AuthRenewResponseDTO::class.java)

                        editor.putString("userData", userData)
                        editor.apply()
                    }
                    renewTokenTimer()
                }

                Status.ERROR -> {
                    // Each failure retries at once with no delay, and the third consecutive
                    // failure closes the activity; for example, the counter goes 1 (retry), 2
                    // (retry), 3 (finish). Any success resets it to 0.
                    renewTimeAttempt++
                    if (renewTimeAttempt >= 3) {
                        finish()
                    } else {
                        renewToken()
                    }
                }

                else -> {
                }
            }
        }
    }


    /**
     * This handles Right presses that reach the activity, collapsing an open bar so focus can move
     * into the content.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (sideMenuIsOpen) {
                    sideMenuIsOpen = false
                    closeMenu()
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }


    /**
     * The first Back only collapses an open bar, and a second Back gets the default behaviour.
     */
    override fun onBackPressed() {
        if (sideMenuIsOpen) {
            sideMenuIsOpen = false
            closeMenu()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Returns focus to the button of the current screen, not to whichever button was focused last.
     */
    private fun switchToLastSelectedMenu() {
        when (selectedMenu) {
            "search" -> btnSearch.requestFocus()
            "home" -> btnHome.requestFocus()
            "tv" -> btnTv.requestFocus()
        }
    }


    private fun openMenu() {

        val animFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        val background = ColorDrawable().apply {
            color = "#80000000".toColorInt()
        }

        // Grows the bar from its current width to the value getWidthInPercent gives for 22, using
        // the same activity as closeMenu, which targets 6.
        val animator = ValueAnimator.ofInt(
            navBar.width,
            Common.getWidthInPercent(this@VodActivity, 22)
        )

        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            val layoutParams = navBar.layoutParams
            layoutParams.width = value
            navBar.layoutParams = layoutParams
        }

        animator.interpolator = FastOutSlowInInterpolator()
        animator.duration = 220
        backgroundView.startAnimation(animFadeIn)
        animator.start()

        // Labels start 150 ms after the width animation so they slide in while the bar widens.
        // Home uses the 300 ms default, while Search and TV take 320 and 340 ms to stagger their
        // arrival.
        Handler(Looper.getMainLooper()).postDelayed({
            textAnimation(btnHome)
            textAnimation(btnSearch, false, 320)
            textAnimation(btnTv, false, 340)
        }, 150)

        // A half-transparent dark background dims the content behind the open bar.
        backgroundView.background = background
        navBar.requestLayout()
    }

    /**
     * Both this and hideLoading post to the UI thread, so they can be called from background work.
     * While loading, the bar and the container are hidden.
     */
    fun showLoading() {
        runOnUiThread {
            loading.visibility = View.VISIBLE
            navBar.visibility = View.GONE
            fragmentContainer.visibility = View.GONE
        }
    }

    fun hideLoading() {
        runOnUiThread {
            loading.visibility = View.GONE
            navBar.visibility = View.VISIBLE
            fragmentContainer.visibility = View.VISIBLE
        }
    }

    private fun closeMenu() {
        val animator = ValueAnimator.ofInt(
            navBar.width,
            Common.getWidthInPercent(this@VodActivity, 6)
        )
        // Each frame writes the animated width into the layout params; reassigning them is what
        // triggers a new layout.
        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            val layoutParams = navBar.layoutParams
            layoutParams.width = value
            navBar.layoutParams = layoutParams
        }

        animator.interpolator = AccelerateInterpolator()
        animator.duration = 220
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Labels fade out over 150 ms, faster than the 220 ms shrink, so the text
                // disappears before the bar is narrow enough to clip it.
                textAnimation(btnHome, true, 150)
                textAnimation(btnSearch, true, 150)
                textAnimation(btnTv, true, 150)
            }
        })

        animator.start()
        val colorDrawable = ColorDrawable().apply {
            color = "#00000000".toColorInt()
        }
        backgroundView.background = colorDrawable


        // Moving focus to the container takes D-pad navigation off the bar buttons once the bar is
        // collapsed.
        fragmentContainer.requestFocus()
        sideMenuIsOpen = false
    }

    /**
     * Only TextView children are animated, so icons stay visible in the collapsed bar. The slide
     * distance is the view's own width, so a label that has not been laid out yet (width 0) only
     * fades.
     */
    private fun textAnimation(
        element: LinearLayout,
        reverse: Boolean = false,
        duration: Long = 300,
    ) {
        val length = element.childCount

        for (i in 0 until length) {
            val childView = element.getChildAt(i)
            if (childView is TextView) {
                val animatorSet = AnimatorSet()

                val animSlide = ObjectAnimator.ofFloat(
                    childView,
                    "translationX",
                    if (reverse) 0f else -childView.width.toFloat(),
                    if (reverse) -childView.width.toFloat() else 0f
                )

                val animFadeText = ObjectAnimator.ofFloat(
                    childView, "alpha",
                    if (reverse) 1f else 0f,
                    if (reverse) 0f else 1f,
                )

                animSlide.duration = duration
                animFadeText.duration = duration

                animatorSet.interpolator = FastOutSlowInInterpolator()
                animatorSet.playTogether(animSlide, animFadeText)
                // A hardware layer is used only for the duration of the animation and is dropped
                // at the end.
                animatorSet.addListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            childView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            childView.setLayerType(View.LAYER_TYPE_NONE, null)
                        }
                    }
                );

                animatorSet.start()
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending renewal so the handler cannot start a new renewal after the activity
        // is gone.
        handlerRenewToken.removeCallbacksAndMessages(null)
    }
}
