/*
 * Launches MainActivity without logging in and checks that the login fragment appears with its
 * user, password and login controls. It also walks the visible view tree from the decor view and
 * prints one line per text view, using the text or, when that is empty, the hint.
 */
package br.cdn.tv.br.stbnative

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.cdn.tv.br.stbnative.auth.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start; also the README's start command, which prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsTheLoginScreen() {
        // Reading Backend.server starts the lazily created server, so the app's first requests
        // find a listener on BASE_URL's port.
        Backend.server
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.shown() is LoginFragment)
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // Returning here skips a view that is not visible together with all its children.
            if (view.visibility != View.VISIBLE) return
            // Empty text falls back to the hint and then to an empty string, so empty fields still
            // print a line.
            if (view is TextView) texts += "${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}"
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(activity.window.decorView)
        println("SCREEN (${activity.shown()?.javaClass?.simpleName}):\n" + texts.joinToString("\n"))
        assertTrue(activity.findViewById<EditText>(R.id.editTextTextPersonName).isShown)
        assertTrue(activity.findViewById<EditText>(R.id.editTextTextPassword).isShown)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.login).visibility)
    }
}
