/*
 * The token renewal reply. PlayerFragment and VodService parse it back from the stored userData
 * preference.
 */
package br.cdn.tv.br.stbnative.auth.renew

data class AuthRenewResponseDTO(
    val token: String,
    val economic: Boolean,
    // In seconds
    val lifetime: Long
)
