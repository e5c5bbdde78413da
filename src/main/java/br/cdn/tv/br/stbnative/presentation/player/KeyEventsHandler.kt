/*
 * The key listener for the playback screen's buttons. Any key other than centre or enter reopens
 * the overlay and is left to normal focus handling. Centre or enter on a button runs that button's
 * action on the activity.
 */
package br.cdn.tv.br.stbnative.presentation.player

import android.view.KeyEvent
import android.view.View

import br.cdn.tv.br.stbnative.R

class KeyEventsHandler(private val activity: PlaybackActivity) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            activity.openOverlay()
            // Returning false lets the arrow keys keep moving focus between buttons.
            return false
        }
        // Acts once per press, on key-up; both halves of the press are consumed
        if (event.action == KeyEvent.ACTION_UP) {
            when (view.id) {
                R.id.btn_play_pause -> activity.playPause()
                R.id.config_menu -> activity.openOptionMenu()
                R.id.original_button -> activity.handleOriginalButton()
                R.id.disable_subtitles -> activity.handleDisableSubtitleButton()
                R.id.returnBtn, R.id.returnInformationBtn -> activity.finish()
                // Hides the error view, clears the error flag and prepares the same media again.
                R.id.btn_retry -> {
                    activity.errorFrame.visibility = View.GONE
                    activity.hasError = false
                    activity.player.prepare()
                }
                // Option buttons created from the playlist, tagged with their group id
                else -> if (view.tag == "audio") activity.handleAudioButton(view) else activity.handleSubtitleButton(view)
            }
        }
        return true
    }
}
