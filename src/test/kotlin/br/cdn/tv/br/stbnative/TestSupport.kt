package br.cdn.tv.br.stbnative

import android.os.Looper
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as CENTER
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import backend.StandInServer
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.google.gson.Gson
import java.net.URI
import java.nio.file.Paths
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in backend, started once on the port that the app's BASE_URL setting names. */
object Backend {
    val server: StandInServer by lazy {
        val url = URI(Config(RuntimeEnvironment.getApplication()).get(PropertiesEnum.BASE_URL))
        StandInServer(Paths.get("stubs/backend/data")).start(url.port)
    }

    fun requested(prefix: String) = server.requests.filter { it.startsWith(prefix) }

    /** A plain request, as a person would send it to the stand-in (e.g. a confirmation link). */
    fun get(path: String) = (URI(Config(RuntimeEnvironment.getApplication()).get(PropertiesEnum.BASE_URL))
        .resolve(path).toURL().openConnection() as java.net.HttpURLConnection).responseCode
}

/** Runs the main looper on Robolectric's clock, [stepMs] a step, until [done] or 20 s of real time. */
fun drive(stepMs: Long = 10, realTimeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + realTimeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (done()) return true
        Thread.sleep(1)
    }
    return done()
}

fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.nav_container)

fun MainActivity.snackbarText(): String? =
    findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

/** Starts the app and types [user]'s credentials into its login screen, by default after the stand-in ends [user]'s sessions. */
fun startAndLogIn(user: String, password: String = "senha123", endSessions: Boolean = true): MainActivity {
    if (endSessions) Backend.server.endSessions(user)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.editTextTextPersonName).setText(user)
    activity.findViewById<EditText>(R.id.editTextTextPassword).setText(password)
    activity.findViewById<Button>(R.id.login).performClick()
    return activity
}

val app get() = RuntimeEnvironment.getApplication()
val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
fun token() = Gson().fromJson(prefs.getString("userData", ""), AuthRenewResponseDTO::class.java).token
/** Advances the clock by [ms], then lets requests it started reach the stand-in. */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)).also { Thread.sleep(500) }
fun View.up(code: Int = CENTER) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
fun TextView.s() = text.toString()

/** Logs maria in, then drops the live player (it renews and plays too). */
fun logIn() = startAndLogIn("maria").run {
    assertTrue(drive { shown() is PlayerFragment })
    supportFragmentManager.beginTransaction().replace(R.id.nav_container, Fragment()).commitNow()
}
