// Stand-in for the servers the app talks to, on localhost:8089: Telegram's getMe, the app's API
// (POST create_bot, add_credit) and the points server (GET /edit.php?uid=). It starts from the
// data in the file that the system property stubs.server names (default stubs/server.json) and
// keeps the bots and points it is sent in memory.
package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

object StubServer {
    private val data = JSONObject(File(System.getProperty("stubs.server", "stubs/server.json")).readText())
    /** Telegram's getMe result for each bot token it knows. */
    private val telegramBots: JSONObject = data.getJSONObject("telegramBots")
    /** Points balance for each uid. */
    val points: JSONObject = data.getJSONObject("points")
    /** Each create_bot request that was accepted, by token. */
    val bots: JSONObject = data.getJSONObject("bots")
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", 8089), 0).apply {
            createContext("/") { exchange ->
                val (code, reply) = try {
                    answer(exchange.requestURI.path, exchange.requestURI.query, exchange.requestBody.reader().readText())
                } catch (e: Exception) {
                    400 to JSONObject().put("success", false).put("error", e.message)
                }
                val bytes = reply.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    @Synchronized
    private fun answer(path: String, query: String?, body: String): Pair<Int, JSONObject> {
        Regex("/bot(.*)/getMe").matchEntire(path)?.let {
            val bot = telegramBots.optJSONObject(it.groupValues[1])
                ?: return 401 to JSONObject().put("ok", false).put("error_code", 401).put("description", "Unauthorized")
            return 200 to JSONObject().put("ok", true).put("result", bot)
        }
        if (path == "/edit.php") {
            val uid = query?.removePrefix("uid=")
            if (!points.has(uid)) return 404 to JSONObject().put("error", "unknown user")
            return 200 to JSONObject().put("user", JSONObject().put("pointsBalance", points.getInt(uid)))
        }
        val request = JSONObject(body)
        val fields = when (request.optString("action")) {
            "create_bot" -> listOf("uid", "bot_name", "bot_token", "bot_id", "username")
            "add_credit" -> listOf("uid", "points")
            else -> return refuse("unknown action")
        }
        fields.firstOrNull { request.optString(it).isEmpty() }?.let { return refuse("missing $it") }
        if (request.getString("action") == "add_credit") {
            points.put(request.getString("uid"), points.optInt(request.getString("uid")) + request.getInt("points"))
        } else if (bots.has(request.getString("bot_token"))) {
            return refuse("bot already exists")
        } else {
            bots.put(request.getString("bot_token"), request)
        }
        return 200 to JSONObject().put("success", true)
    }

    private fun refuse(error: String) = 200 to JSONObject().put("success", false).put("error", error)
}
