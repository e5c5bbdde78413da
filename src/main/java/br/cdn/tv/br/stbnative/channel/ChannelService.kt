/*
 * Fetches the channel list, or one channel by id, from the VOD API, with each result wrapped in a
 * Resource.
 */
package br.cdn.tv.br.stbnative.channel

import android.content.Context
import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.util.call

class ChannelService(context: Context) {
    private val api = AppModule.provideVodApi(context.applicationContext)

    suspend fun all(token: String) = call { api.channels(token) }

    suspend fun find(token: String, id: Int) = call { api.channel(id, token) }
}
