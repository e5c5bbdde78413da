/*
 * One catalogue entry. Its name is the key used by the detail, info and time calls.
 */
package br.cdn.tv.br.stbnative.data.remote.responses

data class VodDTO(
    val name: String,
    val title: String,
    val selling: Boolean
)
