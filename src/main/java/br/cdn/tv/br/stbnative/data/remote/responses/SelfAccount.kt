/*
 * Account state that is polled to learn whether the e-mail is confirmed.
 */
package br.cdn.tv.br.stbnative.data.remote.responses

data class SelfAccount(
    val validatedEmail: Boolean
)
