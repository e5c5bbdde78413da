/*
 * Shows a connection-failure screen whose reconnect button tries to restore the session. With no
 * stored refresh token it goes to login; otherwise it renews the token on the IO dispatcher. A
 * successful renewal is saved as JSON under "userData" in the default shared preferences. The
 * channel list is then fetched with the new token and handed as JSON to a player fragment that
 * replaces the content of nav_container. Errors 403 or 429 send the user to login, other errors
 * show a retry-later snackbar, and the action bar is hidden on every resume.
 */
package br.cdn.tv.br.stbnative.network

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.ChannelService
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.utils.Status
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetworkFragment : Fragment() {

    var channelPlayerFragment: PlayerFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_network_connection_fail, container, false)
        val share = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        // Check Connection Again
        val btnAgain = view.findViewById<Button>(R.id.reconnect)
        btnAgain.requestFocus()

        // The refresh token is read once when the view is built, so a token stored after that is
        // not seen until the view is recreated.
        val rToken = share.getString("rtoken", "")

        btnAgain.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            // A missing or blank token means renewal cannot be attempted, so the spinner is hidden
            // again and login replaces this screen.
            if (rToken.isNullOrBlank()) {
                progressBar.visibility = View.INVISIBLE
                redirect(LoginFragment())
                return@setOnClickListener
            }

            lifecycleScope.launch(Dispatchers.IO) {
                val authService = AuthService(requireContext())
                val userDataResource = authService.refreshToken(rToken!!)
                val editor = share.edit()

                // The spinner is cleared before branching, so it disappears on every outcome,
                // including a success without data.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.INVISIBLE
                }

                when (userDataResource.status) {
                    Status.SUCCESS -> {
                        // A success without data returns silently and leaves this screen in place.
                        if (userDataResource.data == null) {
                            return@launch
                        }
                        val gson = GsonBuilder().create()
                        val userData = gson.toJson(userDataResource.data, AuthRenewResponseDTO::class.java)
                        editor.putString("userData", userData)
                        editor.apply()
                        val token = userDataResource.data!!.token
                        // This still runs on the IO dispatcher, so the channel request runs there
                        // too; only the fragment swap switches to Main.
                        retrieveChannelsAndRedirect(token)
                    }

                    Status.ERROR -> {
                        withContext(Dispatchers.Main) {
                            val message = userDataResource.message

                            // The error message carries the HTTP status as text, and 403 and 429
                            // are treated as needing a fresh login.
                            if (message == "403" || message == "429") {
                                redirect(LoginFragment())
                            } else {
                                Snackbar.make(view, getString(R.string.try_again_later), Snackbar.LENGTH_SHORT).show()
                            }
                        }
                    }

                    else -> {
                    }
                }
            }
        }
        return view
    }

    /**
     * Replaces whatever occupies nav_container, so callers must be on the main thread.
     */
    private fun redirect(fragment: Fragment) {
        parentFragmentManager
            .beginTransaction()
            .replace(R.id.nav_container, fragment)
            .commit()
    }

    private suspend fun retrieveChannelsAndRedirect(token: String?) {
        val channelService = ChannelService(requireContext())
        val channelListResource = channelService.all(token!!)
        // Any result other than success leaves the user on this screen with no message.
        when (channelListResource.status) {
            Status.SUCCESS -> {
                val gson = Gson()
                val bundle = Bundle()
                // The channel list reaches the player as a JSON string argument under
                // "channelList".
                bundle.putString("channelList", gson.toJson(channelListResource.data))
                channelPlayerFragment = PlayerFragment().apply {
                    arguments = bundle
                }

                withContext(Dispatchers.Main) {
                    val transaction = parentFragmentManager.beginTransaction()
                    transaction.replace(R.id.nav_container, channelPlayerFragment!!).commit()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Hiding the action bar assumes the host is an AppCompatActivity with a support action bar, or
     * the cast or the non-null assertion throws.
     */
    override fun onResume() {
        super.onResume()
        (this.activity as AppCompatActivity).supportActionBar!!.hide()
    }
}
