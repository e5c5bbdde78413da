/*
 * Signs a user in and moves them to the channel player. A click on the login button runs
 * AuthService.login on the IO dispatcher and saves the returned account fields to default shared
 * preferences. It then exchanges the refresh token for session data through refreshToken and
 * fetches channels with the session token. retrieveChannelsAndRedirect replaces the content of
 * nav_container with an empty-channel screen or with a PlayerFragment that carries the channel
 * list. View updates move back to the main thread, and results appear in a Snackbar at the top of
 * the screen.
 */
package br.cdn.tv.br.stbnative.auth

import android.content.Context.INPUT_METHOD_SERVICE
import android.os.Bundle
import android.os.StrictMode
import android.os.StrictMode.ThreadPolicy
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.ChannelService
import br.cdn.tv.br.stbnative.channel.NoChannel
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.Status.SUCCESS

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginFragment : Fragment() {
    private val TAG = "LoginFragment"
    /**
     * Holds the player built by the last successful channel fetch. It is set only in
     * retrieveChannelsAndRedirect, before the main-thread transaction reads it.
     */
    private var channelPlayerFragment: PlayerFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val service =
            AuthService(requireContext())
        // permit all operations on the current thread
        val policy = ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        val view = inflater.inflate(R.layout.fragment_login, container, false)
        val loginBtn = view.findViewById<Button>(R.id.login)
        val pref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val tvDetails = view.findViewById<TextView>(R.id.tvDetails)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val tvUsername = view.findViewById<EditText>(R.id.editTextTextPersonName)
        // Focus starts in the username field so the user can type at once.
        tvUsername.requestFocus()
        val tvPassword = view.findViewById<EditText>(R.id.editTextTextPassword)
        // Lets links in the details text respond to clicks.
        tvDetails.movementMethod = LinkMovementMethod.getInstance()
        // When focus moves onto the button, the soft keyboard closes so it does not cover the
        // form.
        loginBtn.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                hideKeyboard()
            }
        }
        loginBtn.setOnClickListener {
            hideKeyboard()
            progressBar.visibility = View.VISIBLE
            // Network calls run on the IO dispatcher in a coroutine tied to the fragment
            // lifecycle. Every branch below switches to Main before it touches the progress bar or
            // shows a message.
            lifecycleScope.launch(Dispatchers.IO) {
                val res = service.login(tvUsername.text.toString(), tvPassword.text.toString())
                when (res.status) {
                    SUCCESS -> res.data?.let { data ->
                        val editor = pref.edit()
                        // The refresh token is saved under rtoken, and the code below uses it at
                        // once to renew the session.
                        editor.putString("rtoken", data.rtoken).apply()
                        editor.putString("userName", data.name).apply()
                        editor.putString("email", data.email).apply()
                        // validatedEmail is stored as text through toString(), so readers get a
                        // string preference.
                        editor.putString("validated_email", data.validatedEmail.toString())
                            .apply()
                        editor.putString("email", data.email)
                        Log.i(TAG, res.status.toString())
                        val renewRes = service.refreshToken(data.rtoken)
                        when (renewRes.status) {
                            SUCCESS -> {
                                // channelsStatus is the status of the channel fetch, or null when
                                // the renew response has no data. Only ERROR selects the retry
                                // text, so both null and SUCCESS show the success message.
                                val channelsStatus = renewRes.data?.let { renewData ->
                                    editor.putString(
                                        "userData",
                                        GsonBuilder().create().toJson(
                                            renewData,
                                            AuthRenewResponseDTO::class.java
                                        )
                                    ).apply()
                                    // Loads channels with the renewed session token, not the
                                    // refresh token.
                                    retrieveChannelsAndRedirect(renewData.token)
                                }
                                withContext(Dispatchers.Main) {
                                    progressBar.visibility = View.INVISIBLE
                                    val msg = if (channelsStatus == Status.ERROR) R.string.try_again_later else R.string.login_success
                                    dialog(view, getString(msg))
                                }
                            }
                            else -> withContext(Dispatchers.Main) {
                                progressBar.visibility = View.INVISIBLE
                                // Shows the renew call's own message unchanged.
                                dialog(view, renewRes.message!!)
                            }
                        }
                    }
                    else -> withContext(
                        Dispatchers.Main,
                    ) {
                        progressBar.visibility = View.INVISIBLE
                        // A login failure message holds an HTTP status code. 401, 403 and 429 each
                        // map to their own text. Any other code shows nothing, and the user sees
                        // only the progress bar disappear.
                        when (res.message!!) {
                            "401" -> dialog(view, getString(R.string.invalid_credentials))
                            "403" -> dialog(view, getString(R.string.blocked_user))
                            "429" -> dialog(view, getString(R.string.limit_sessions))
                        }
                    }
                }
            }
        }
        return view
    }


    /**
     * Fetches the channel list with the given token and, on success, replaces this fragment with
     * the next screen. It returns the fetch status so the caller can choose its message. It must
     * run inside a coroutine because it switches to Main for fragment transactions.
     */
    private suspend fun retrieveChannelsAndRedirect(token: String?): Status {
        val service = ChannelService(requireContext())
        // A failed channel request leaves the user on the login screen; the caller shows the
        // retry message for the returned status.
        val resource = service.all(token!!)
        when (resource.status) {
            SUCCESS -> {
                val gson = Gson()
                val bundle = Bundle()
                // An empty list goes to the NoChannel screen and returns early without building a
                // player.
                if (resource.data?.size!! <= 0) {
                    // Switched to the main thread, like the player transaction below.
                    withContext(Dispatchers.Main) {
                        parentFragmentManager.beginTransaction().replace(
                            R.id.nav_container,
                            NoChannel()
                        ).commit()
                    }
                    return resource.status
                }
                // The player gets the channels as Gson JSON under the key channelList.
                bundle.putString("channelList", gson.toJson(resource.data))
                this.channelPlayerFragment = PlayerFragment()
                this.channelPlayerFragment!!.arguments = bundle
                withContext(Dispatchers.Main) {
                    val transaction = parentFragmentManager.beginTransaction()
                    transaction.replace(
                        R.id.nav_container,
                        this@LoginFragment.channelPlayerFragment!!
                    ).commit()
                }
            }
            else -> {}
        }
        return resource.status
    }

    private fun dialog(view: View, msg: String) {
        val snackbar: Snackbar = Snackbar.make(
            view,
            msg,
            Snackbar.LENGTH_SHORT
        )
        // The cast expects the Snackbar view to use FrameLayout params. Gravity TOP moves the
        // message from the bottom of the screen to the top.
        val params: FrameLayout.LayoutParams =
            snackbar.view.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.TOP
        snackbar.view.layoutParams = params
        snackbar.show()
    }

    override fun onResume() {
        super.onResume()
        // The cast requires the host to be an AppCompatActivity. The action bar is hidden each
        // time this screen resumes.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar!!.hide()
    }

    private fun hideKeyboard() {
        val imm: InputMethodManager =
            requireActivity().getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of the view that currently has focus. When no view has focus, the
        // token is null.
        imm.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
    }
}
