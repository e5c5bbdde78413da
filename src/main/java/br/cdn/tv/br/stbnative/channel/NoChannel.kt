/*
 * Shows the no_channel layout with a single back-to-login button and logs the user out when it is
 * pressed. On creation it reads the stored session (the userData JSON and rtoken) from default
 * shared preferences into the token fields. The button handler sends both tokens to
 * AuthService.logout on the IO dispatcher. Only a successful result switches to the main thread to
 * wipe the preferences and replace this fragment with LoginFragment.
 */
package br.cdn.tv.br.stbnative.channel

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Status
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoChannel : Fragment() {
    /**
     * Holds the parsed userData session and is used only to pull out the access token.
     */
    private var authRenewResponseDTO: AuthRenewResponseDTO? = null
    var token: String? = null
    var rtoken: String? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val userDataJson = sharedPreferences.getString("userData", "")
        val gson = Gson()
        authRenewResponseDTO = gson.fromJson(userDataJson, AuthRenewResponseDTO::class.java)
        // Falls back to an empty string when no refresh token has been stored.
        rtoken = sharedPreferences.getString("rtoken", "")
        // Precondition: parsed userData must be non-null, because the token is read through a
        // non-null assertion.
        token = authRenewResponseDTO!!.token

        val view: View = inflater.inflate(R.layout.no_channel, container, false)
        val backToLogin: Button = view.findViewById(R.id.backToLogin)
        // Gives the button focus as soon as the view is built, so it can be pressed without moving
        // to it first.
        backToLogin.requestFocus()
        backToLogin.setOnClickListener {
            onPositiveButtonClick()
        }
        return view
    }
    private fun onPositiveButtonClick() {
        val service: AuthService = AuthService(requireContext())
        lifecycleScope.launch(Dispatchers.IO) {
            val result = service.logout(token.toString(), rtoken.toString())
            when (result.status) {
                Status.SUCCESS -> {
                    // Clear stored session data and return to the login screen
                    withContext(Dispatchers.Main) {
                        // commit() writes synchronously, so all stored preferences are gone before
                        // the login screen replaces this one.
                        PreferenceManager
                            .getDefaultSharedPreferences(requireContext())
                            .edit()
                            .clear()
                            .commit()
                        parentFragmentManager
                            .beginTransaction()
                            .replace(R.id.nav_container, LoginFragment())
                            .commit()
                        this@NoChannel.onDestroy()
                    }
                }

                else -> {
                    // Any non-success result is only logged, so the user stays on this screen and
                    // can press the button again.
                    Log.i("PlayerFragment", result.message.toString())
                }
            }
        }

    }
}
