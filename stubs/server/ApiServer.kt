// Stand-in for the company's API server at base_url: sign-in, menu and check-in, for the users in data.json.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer private constructor(private val data: Data) {

    class User(val id: String, val username: String, val password: String, val flags: Any)

    class Data(val users: List<User>, val menu: Any, val flashMessages: String)

    val sessions = HashMap<String, String>()
    val checkIns = CopyOnWriteArrayList<Map<*, *>>()

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.reader().readText()
        val form = "$body&${exchange.requestURI.rawQuery}".split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val (code, answer) = when (exchange.requestURI.path) {
            "/login" -> data.users.find { it.username == form["username"] && it.password == form["password"] }
                ?.let { 200 to mapOf("userId" to it.id, "session" to UUID.randomUUID().toString().also { s -> sessions[s] = it.id }) }
                ?: (401 to "Nome utente o password errati")
            "/home_menu" -> data.users.find { it.id == form["user_id"] && it.id == sessions[exchange.requestHeaders.getFirst("session")] }
                ?.let { 200 to mapOf("message" to "Ciao ${it.username}", "menu" to data.menu, "flashMessages" to data.flashMessages, "user" to it.flags) }
                ?: (403 to "Sessione non valida")
            else -> gson.fromJson(body, Map::class.java).let { post ->
                data.users.find { it.id == post["userId"] }?.let {
                    checkIns.add(post)
                    200 to "Timbratura di ${if (post["type"] == "1") "ingresso" else "uscita"} registrata per ${it.username}"
                } ?: (404 to "Utente sconosciuto")
            }
        }
        val bytes = gson.toJson(if (answer is String) mapOf("message" to answer) else answer).toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val gson = Gson()
        private var server: ApiServer? = null

        // The one server of this process, started at the first call.
        fun start() = server ?: ApiServer(gson.fromJson(File("stubs/server/data.json").readText(), Data::class.java)).also { api ->
            HttpServer.create(InetSocketAddress("127.0.0.1", 8089), 0).apply { createContext("/", api::handle) }.start()
            server = api
        }
    }
}
