// Stand-in for the app's backend (not the real server): serves the HTTP contract (auth, account, channels, VOD, HLS,
// images) for tests from plain data files (data/*.json) and pre-generated HLS segments (media/, see gen-hls.sh).
// All state (sessions, tokens, watching times, e-mail confirmations) lives in memory.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private class Account(
    val username: String = "", val password: String = "", val name: String = "", val email: String = "",
    val validatedEmail: Boolean = false, val blocked: Boolean = false, val sessionLimit: Int = 3,
    val channels: List<Int> = emptyList(), val economic: Boolean = false, val lifetime: Long = 3600,
    val vod: Boolean = true, // false: a plan without the VOD catalogue
)
private class Channel(val id: Int = 0, val name: String = "", val image: String = "", val aonly: Boolean = false)
private class Title(
    val name: String = "", val title: String = "", val description: String = "", val selling: Boolean = false,
    val episodes: List<String> = emptyList(),
    val muxed: Boolean = false, // true: the audio is inside the video stream, with no audio renditions
)
private class Category(val theme: String = "", val title: String = "", val titles: List<String> = emptyList())
private class Catalogue(val categories: List<Category> = emptyList(), val titles: List<Title> = emptyList())

private class Session(val account: Account, val rtoken: String) {
    @Volatile var open = true
}
private class Token(val session: Session, val issuedAt: Long, val lifetimeMs: Long) {
    fun valid() = session.open && System.currentTimeMillis() < issuedAt + lifetimeMs
}
private class Confirmation(val address: String, val user: String, val session: Session)
private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

class StandInServer(private val dataDir: Path) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val accounts = read<Array<Account>>("accounts.json").associateBy { it.username }
    private val channels = read<Array<Channel>>("channels.json").associateBy { it.id }
    private val catalogue = read<Catalogue>("catalogue.json")
    private val titles = catalogue.titles.associateBy { it.name }
    private val media = dataDir.toAbsolutePath().resolveSibling("media").normalize()
    private val placeholder = Files.readAllBytes(dataDir.resolve("placeholder.png"))

    private val sessions = ConcurrentHashMap<String, Session>() // by rtoken, open ones only
    private val tokens = ConcurrentHashMap<String, Token>()
    private val times = ConcurrentHashMap<Pair<String, String>, Long>() // (user, title) -> seconds
    private val pending = ConcurrentHashMap<String, Confirmation>() // by code
    private val validated: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
        .apply { accounts.values.filter { it.validatedEmail }.forEach { add(it.username) } }
    private val log = CopyOnWriteArrayList<String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Every request so far, in order, as "METHOD /normalized/path?rawquery". */
    val requests: List<String> get() = log
    val port: Int get() = server!!.address.port

    private inline fun <reified T> read(file: String): T =
        Files.newBufferedReader(dataDir.resolve(file)).use { gson.fromJson(it, T::class.java) }

    fun start(port: Int): StandInServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    /** Pending e-mail confirmations: (address, "/account/confirm/CODE"). */
    fun confirmations(): List<Pair<String, String>> = pending.map { (code, c) -> c.address to "/account/confirm/$code" }

    /** Ends all open sessions of [user]: their rtokens and tokens stop working. */
    fun endSessions(user: String) = sessions.values.filter { it.account.username == user }.forEach(::end)

    private fun end(s: Session) {
        s.open = false
        sessions.remove(s.rtoken)
        tokens.values.removeIf { it.session === s }
    }

    private fun handle(ex: HttpExchange) {
        // the raw request target: URI.path reads "//logo/x" as authority "logo" + path "/x" (and "//x" as path "",
        // which the JDK server rejects with 404 before any handler runs)
        val raw = ex.requestURI.toString().substringBefore('#')
        val path = raw.substringBefore('?').replace(Regex("/+"), "/")
        val query = raw.substringAfter('?', "")
        log += "${ex.requestMethod} $path" + if (query.isEmpty()) "" else "?$query"
        val reply = try {
            route(ex.requestMethod, path.trim('/'), params(query), ex)
        } catch (e: Exception) {
            e.printStackTrace()
            err(500, "internal error")
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun params(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        fun dec(x: String) = URLDecoder.decode(x, Charsets.UTF_8)
        dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
    }

    private fun body(ex: HttpExchange) = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }

    private fun rtoken(ex: HttpExchange): String? =
        runCatching { gson.fromJson(body(ex), JsonObject::class.java)?.get("rtoken")?.asString }.getOrNull()

    private fun json(o: Any, status: Int = 200) = Reply(status, gson.toJson(o).toByteArray())
    private fun err(status: Int, msg: String) = json(mapOf("error" to msg), status)

    private fun route(m: String, path: String, q: Map<String, String>, ex: HttpExchange): Reply {
        val p = path.split('/')
        when {
            p[0] == "images" || path == "logo/main-logo.png" -> return Reply(200, placeholder, "image/png")
            m == "POST" && path == "auth/login" -> return login(params(body(ex)))
            m == "POST" && path == "auth/renew" -> return renew(rtoken(ex))
            m == "GET" && p.size == 3 && p[0] == "account" && p[1] == "confirm" -> return confirm(p[2])
        }
        val token = q["t"]?.let { tokens[it] }?.takeIf { it.valid() } ?: return err(401, "invalid token")
        val a = token.session.account
        val t = q.getValue("t")
        return when {
            m == "POST" && path == "auth/logout" -> logout(token, rtoken(ex))
            m == "GET" && path == "account/self" ->
                json(mapOf("name" to a.name, "email" to a.email, "validatedEmail" to (a.username in validated)))
            m == "POST" && path == "account/validate-email" -> validateEmail(token, q["email"])
            m == "GET" && path == "channels" -> json(a.channels.mapNotNull { channels[it] })
            m == "GET" && p.size == 2 && p[0] == "channels" -> channel(a, p[1]) { c ->
                json(gson.toJsonTree(c).asJsonObject.apply { addProperty("hls", "live/${c.id}/playlist.m3u8?ch=${c.id}") })
            }
            m == "GET" && p[0] == "live" && p.size in 3..4 -> channel(a, p[1]) { c ->
                when {
                    p.size == 4 -> file(p[2], p[3], t)
                    p[2] != "playlist.m3u8" -> err(404, "not found")
                    c.aonly -> hls(mediaPlaylist("audio_orig", t, "audio_orig/"))
                    else -> hls(multivariant(t, subtitles = false))
                }
            }
            m == "GET" && path == "vod/categories" -> json(catalogue.categories.filter { a.vod }.map { c ->
                mapOf("theme" to c.theme, "title" to c.title, "vods" to c.titles.mapNotNull { titles[it] }.map(::vod))
            })
            m == "GET" && path == "vod/search" ->
                json(catalogue.titles.filter { it.title.contains(q["q"].orEmpty(), ignoreCase = true) }.map(::vod))
            m == "POST" && path == "vod/time" -> title(q["vod"]) { v ->
                val s = q["seconds"]?.toDoubleOrNull()?.toLong() ?: return@title err(400, "bad seconds")
                times[a.username to v.name] = s
                json(emptyMap<String, Any>())
            }
            m == "GET" && path == "vod/info" -> title(q["vod"]) { json(info(it, a.username, true)) }
            m == "GET" && p[0] == "media" && p.size in 5..6 && p[1] == "v" && p[3] == "a" -> title(p[2]) {
                when {
                    p.size == 6 -> file(p[4], p[5], t)
                    p[4] == "playlist.m3u8" -> hls(multivariant(t, subtitles = true, audios = !it.muxed))
                    else -> err(404, "not found")
                }
            }
            else -> err(404, "not found")
        }
    }

    private fun login(f: Map<String, String>): Reply {
        val a = accounts[f["username"].orEmpty()]
        if (a == null || f["password"].isNullOrEmpty() || f["password"] != a.password) return err(401, "bad credentials")
        if (a.blocked) return err(403, "account blocked")
        val s = synchronized(sessions) {
            if (sessions.values.count { it.account === a } >= a.sessionLimit) return err(429, "too many sessions")
            Session(a, UUID.randomUUID().toString()).also { sessions[it.rtoken] = it }
        }
        return json(mapOf("rtoken" to s.rtoken, "name" to a.name, "email" to a.email, "validatedEmail" to (a.username in validated)))
    }

    private fun renew(rtoken: String?): Reply {
        val s = sessions[rtoken.orEmpty()]?.takeIf { it.open } ?: return err(403, "unknown session")
        val token = UUID.randomUUID().toString()
        tokens[token] = Token(s, System.currentTimeMillis(), s.account.lifetime * 1000)
        return json(mapOf("token" to token, "economic" to s.account.economic, "lifetime" to s.account.lifetime))
    }

    private fun logout(token: Token, rtoken: String?): Reply {
        val s = sessions[rtoken.orEmpty()]?.takeIf { it.open && it.account === token.session.account }
            ?: return err(403, "unknown session")
        end(s)
        return json(emptyMap<String, Any>())
    }

    private fun validateEmail(token: Token, email: String?): Reply {
        val a = token.session.account
        if (email == null || !email.equals(a.email, ignoreCase = true)) return err(400, "not the account's e-mail")
        pending[UUID.randomUUID().toString().replace("-", "")] = Confirmation(email, a.username, token.session)
        return json(emptyMap<String, Any>())
    }

    private fun confirm(code: String): Reply {
        val c = pending.remove(code) ?: return err(404, "unknown code")
        validated += c.user
        return Reply(200, "confirmed".toByteArray(), "text/plain; charset=utf-8")
    }

    private fun channel(a: Account, id: String, ok: (Channel) -> Reply): Reply {
        val c = id.toIntOrNull()?.let { channels[it] } ?: return err(404, "unknown channel")
        return if (c.id in a.channels) ok(c) else err(403, "not your channel")
    }

    private fun title(name: String?, ok: (Title) -> Reply): Reply = titles[name.orEmpty()]?.let(ok) ?: err(404, "unknown title")

    private fun vod(v: Title) = mapOf("name" to v.name, "title" to v.title, "selling" to v.selling)

    private fun info(v: Title, user: String, deep: Boolean): Map<String, Any> = mapOf(
        "name" to v.name, "title" to v.title, "description" to v.description,
        "currentTime" to (times[user to v.name] ?: 0L),
        "episodes" to if (deep) v.episodes.mapNotNull { titles[it] }.map { info(it, user, false) } else emptyList(),
    )

    private fun hls(text: String) = Reply(200, text.toByteArray(), "application/vnd.apple.mpegurl")

    /** A media playlist from a rendition's segment list, with ?t=TOKEN on every segment URI. */
    private fun mediaPlaylist(dir: String, t: String, prefix: String = "") = Files.readAllLines(media.resolve("$dir/index.m3u8"))
        .joinToString("\n", postfix = "\n") { if (it.isBlank() || it.startsWith("#")) it else "$prefix$it?t=$t" }

    /** The app reads each character of a rendition's NAME as one byte of UTF-8, so names go out that way. */
    private fun name(s: String) = String(s.toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)

    private fun multivariant(t: String, subtitles: Boolean, audios: Boolean = true) = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:4\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        if (audios) {
            append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"Original\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,")
            append("CHANNELS=\"2\",URI=\"audio_orig/index.m3u8?t=$t\"\n")
            append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"${name("Português")}\",LANGUAGE=\"pt-BR\",DEFAULT=NO,")
            append("AUTOSELECT=YES,CHANNELS=\"2\",URI=\"audio_dub/index.m3u8?t=$t\"\n")
        }
        if (subtitles) append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Portugues\",LANGUAGE=\"pt-BR\",")
            .append("DEFAULT=NO,AUTOSELECT=YES,FORCED=NO,URI=\"subs/index.m3u8?t=$t\"\n")
        append("#EXT-X-STREAM-INF:BANDWIDTH=200000,AVERAGE-BANDWIDTH=150000,CODECS=\"avc1.42c01e,mp4a.40.2\",")
        append("RESOLUTION=160x90,FRAME-RATE=25.000" + if (audios) ",AUDIO=\"audio\"" else "")
        append(if (subtitles) ",SUBTITLES=\"subs\"\n" else "\n")
        append("video/index.m3u8?t=$t\n")
    }

    /** A rendition's file: its media playlist (written with tokens) or a segment as stored. */
    private fun file(dir: String, name: String, t: String): Reply {
        val f = media.resolve(dir).resolve(name).normalize()
        if (!f.startsWith(media) || !Files.isRegularFile(f)) return err(404, "not found")
        return when {
            name == "index.m3u8" -> hls(mediaPlaylist(dir, t))
            name.endsWith(".ts") -> Reply(200, Files.readAllBytes(f), "video/mp2t")
            name.endsWith(".vtt") -> Reply(200, Files.readAllBytes(f), "text/vtt")
            else -> err(404, "not found")
        }
    }
}

fun main(args: Array<String>) {
    val server = StandInServer(Paths.get(args.getOrElse(1) { "stubs/backend/data" })).start(args.getOrElse(0) { "8089" }.toInt())
    println("Stand-in backend on http://127.0.0.1:${server.port}/ (Ctrl-C to stop)")
}
