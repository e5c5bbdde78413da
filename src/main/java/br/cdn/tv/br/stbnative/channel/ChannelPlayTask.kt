/*
 * Fetches a channel's stream from ChannelService; on success it builds the stream URI on the main
 * thread and starts playback, otherwise it schedules a token refresh, flags the network as out and
 * may retry.
 */
package br.cdn.tv.br.stbnative.channel

import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChannelPlayTask(
    private val channelService: ChannelService,
    private val fragment: PlayerFragment,
    private val channel: ChannelDTO,
    private val showOverlay: Boolean
) {
    suspend fun execute() {
        // The token must be set before execute runs, or this throws.
        val response = channelService.find(fragment.token!!, channel.id)
        when (response.status) {
            Status.SUCCESS -> {
                withContext(Dispatchers.Main) {
                    // The token is joined with '&', so the hls path must already carry a query:
                    // "M" + "p?a=1" gives "Mp?a=1&t=T".
                    val videoUri = Uri.parse("${fragment.managerUrl}${response.data?.hls}&t=${fragment.token}")
                    val isAudioOnly = response.data?.aonly

                    fragment.checkTokenExpire()
                    fragment.exoView.setUseArtwork(false)
                    // Throws if the response carries no data or no audio-only flag.
                    fragment.hasPoster(channel, isAudioOnly!!)
                    fragment.overlayToShow = showOverlay

                    val mediaItem = MediaItem.fromUri(videoUri)

                    // The previous media item is replaced before preparing and playing.
                    fragment.exoPlayer!!.apply {
                        setMediaItem(mediaItem)
                        prepare()
                        play()
                    }

                    fragment.checkRestrict()
                }
            }
            else -> {
                Log.i("PlayerFragment", "Não foi possível encontrar o canal solicitado!")
                Log.i("PlayerFragment", response.message.toString())
                withContext(Dispatchers.Main) {
                    fragment.refreshToken(fragment.tokenRenewTime)
                    fragment.isNetWorkOut = true
                    // Retries only while shouldStopRetry is false.
                    if (!fragment.shouldStopRetry) {
                        fragment.retryReconnection()
                    }
                }
            }
        }
    }
}
