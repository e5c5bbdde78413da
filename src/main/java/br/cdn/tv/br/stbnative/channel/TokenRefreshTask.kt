/*
 * Waits the given delay, then renews the access token with the refresh token; on success it stores
 * the new token, economic mode and expiry and schedules the next renewal, so the refresh repeats.
 */
package br.cdn.tv.br.stbnative.channel

import android.util.Log
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.delay

internal class TokenRefreshTask(
    private val delayMillis: Long,
    private val fragment: PlayerFragment
) {
    suspend fun execute() {
        delay(delayMillis)

        val authService = AuthService(fragment.requireContext())
        // Throws if no refresh token is held.
        val response = authService.refreshToken(fragment.rtoken!!)
        when (response.status) {
            Status.SUCCESS -> {
                fragment.token = response.data?.token
                fragment.economicMode = response.data?.economic!!
                // lifetime is in seconds: 3600 gives an expiry 3,600,000 ms from now, and the
                // renewal delay below becomes 360,000 ms.
                fragment.expire = fragment.now().time + (response.data.lifetime * 1000)
                // Next renewal is scheduled after a tenth of the remaining lifetime
                fragment.tokenRenewTime = ((fragment.expire - fragment.now().time) / 10)

                fragment.refreshToken(fragment.tokenRenewTime)
                Log.i("PlayerFragment", "USER AGENT 1.2.20")
            }
            else -> {
                Log.i("PlayerFragment", "Não conseguiu renovar o token ${response.message}")
            }
        }
    }
}
