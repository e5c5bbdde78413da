/*
 * The request body that carries the refresh token for both renewal and logout.
 */
package br.cdn.tv.br.stbnative.auth.renew

data class AuthRenewDTO(
    val rtoken: String
)
