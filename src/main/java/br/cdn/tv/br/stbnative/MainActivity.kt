/*
 * Hosts every screen in one fragment container and starts at the login screen on a fresh launch.
 * Key presses go to the player fragment whenever it fills that container.
 */
package br.cdn.tv.br.stbnative

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.channel.PlayerFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After recreation, the fragment manager restores the previous fragment, so adding login
        // again would replace it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.nav_container, LoginFragment())
                .commit()
        }
    }

    // Keys reach the player only through its host activity
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val player = supportFragmentManager.findFragmentById(R.id.nav_container) as? PlayerFragment
        // Falls back to default handling when no player is shown or the player leaves the key
        // unhandled.
        return player?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)
    }
}
