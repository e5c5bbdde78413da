package br.cdn.tv.br.stbnative.channel

data class ChannelDTO(
    val id: Int,
    val name: String,
    val image: String,
    val aonly: Boolean,
    // Only answered by find: the stream path, its query string already started
    val hls: String?
)
