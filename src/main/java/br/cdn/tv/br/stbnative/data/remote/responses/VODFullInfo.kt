package br.cdn.tv.br.stbnative.data.remote.responses

data class VODFullInfo(
    val name: String,
    val title: String,
    val description: String,
    // Saved watching time in seconds, as text
    val currentTime: String?,
    val episodes: List<VODFullInfo>?
)
