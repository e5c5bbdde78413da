/*
 * Gives the VOD screens their catalogue calls. It reads the access token from stored preferences
 * inside every call, so a renewed token is picked up without rebuilding the service.
 */
package br.cdn.tv.br.stbnative.data.repositories

import android.content.Context
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.util.call
import com.google.gson.Gson

class VodService(private val context: Context) {
    private val api = AppModule.provideVodApi(context.applicationContext)

    // The session token last stored under "userData"
    private fun token(): String {
        val userData = PreferenceManager.getDefaultSharedPreferences(context).getString("userData", "")
        // Expects userData to hold a stored renewal reply; without it, there is no token to read.
        return Gson().fromJson(userData, AuthRenewResponseDTO::class.java).token
    }

    suspend fun all() = call { api.categories(token()) }

    suspend fun searchVod(text: String) = call { api.search(text, token()) }

    /**
     * The position is sent in whole seconds.
     */
    suspend fun updateTime(vodName: String, seconds: Int) = call { api.updateTime(vodName, seconds, token()) }

    suspend fun info(vodName: String) = call { api.info(vodName, token()) }
}
