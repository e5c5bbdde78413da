/*
 * Wraps the authentication API so that login, token renewal and logout each return a Resource
 * instead of throwing.
 */
package br.cdn.tv.br.stbnative.auth

import android.content.Context
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewDTO
import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.util.call

class AuthService(context: Context) {
    private val api = AppModule.provideAuthApi(context.applicationContext)

    suspend fun login(username: String, password: String) = call { api.login(username, password) }

    suspend fun refreshToken(rtoken: String) = call { api.renewToken(AuthRenewDTO(rtoken)) }

    /**
     * Logout needs both tokens: the access token goes in the query and the refresh token goes in
     * the body.
     */
    suspend fun logout(token: String, rtoken: String) = call { api.logout(token, AuthRenewDTO(rtoken)) }
}
