/*
 * The player listener for the playback screen. It shows a spinner while buffering and sets the
 * duration and seek range when ready. It also builds the track menus from the first manifest,
 * applies the saved position once, and restarts playback. Watch-time updates and the play/pause
 * icon follow the playing state, and errors go to the activity's error view.
 */
package br.cdn.tv.br.stbnative.presentation.player

import android.view.View

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import br.cdn.tv.br.stbnative.R

class PlayerListeners(private val activity: PlaybackActivity) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        val player = activity.player
        when (playbackState) {
            Player.STATE_BUFFERING -> activity.loadingSpinner.visibility = View.VISIBLE

            Player.STATE_READY -> {
                activity.loadingSpinner.visibility = View.GONE
                // Duration is in milliseconds; for example, formatDuration turns 5400000 into
                // 1:30:00.
                activity.duration.text = formatDuration(player.duration)
                activity.seekbar.setDuration(player.duration)

                // The menus are built from the first manifest only
                if (!activity.manifestIsLoaded) {
                    activity.loadAudioList()
                    activity.loadSubtitlesList()
                    activity.manifestIsLoaded = true
                }
                // The saved time is in seconds, so 90 seeks to 90000 ms. The flag stops later
                // READY states, such as those after a seek or rebuffering, from jumping back.
                if (activity.keepWatchingTime > 0 && !activity.alreadyUsedKeepWatchingTime) {
                    player.seekTo(activity.keepWatchingTime * 1000)
                    activity.alreadyUsedKeepWatchingTime = true
                }
                // The activity leaves playWhenReady false after each source swap
                player.playWhenReady = true
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            // Both of these run only when playback starts, not when it pauses.
            activity.onTimeUpdated()
            activity.updateVodWatchingTime()
        }
        activity.playPause.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
    }

    override fun onPlayerError(error: PlaybackException) {
        activity.showPlayerError()
    }
}
