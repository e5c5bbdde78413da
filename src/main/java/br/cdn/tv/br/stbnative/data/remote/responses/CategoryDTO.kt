/*
 * Carries one category's theme, title and videos, and can turn itself into JSON with Jackson.
 */
package br.cdn.tv.br.stbnative.data.remote.responses

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class CategoryDTO(
    val theme: String,
    val title: String,
    val vods: List<VodDTO>
) {
    fun toJson(): String {
        // A new mapper is made on each call, and the nested VodDTO list is written too.
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
