/*
 * Logs out with both tokens, then clears the session; a null token is sent as the text "null".
 */
package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.auth.AuthService

internal class LogoutTask(
    private val authService: AuthService,
    private val fragment: PlayerFragment
) {
    suspend fun execute() {
        authService.logout(fragment.token.toString(), fragment.rtoken.toString())
        fragment.clearSession()
    }
}
