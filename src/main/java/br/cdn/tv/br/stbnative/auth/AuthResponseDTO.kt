/*
 * The login reply, which holds the user details plus the access and refresh tokens.
 */
package br.cdn.tv.br.stbnative.auth

data class AuthResponseDTO(
    val rtoken: String,
    val name: String,
    val email: String,
    val validatedEmail: Boolean,
    val token: String,
    val lifetime: Long
)
