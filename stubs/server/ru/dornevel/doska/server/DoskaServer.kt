// Stands in for the app's own backend, which is not in the repo: a small in-memory server written
// from the client's calls (HTTP plumbing, JSON and multipart helpers, the command line).
package ru.dornevel.doska.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MultipartReader
import okio.Buffer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HttpError(val code: Int, message: String) : Exception(message)

class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

class Part(val name: String, val filename: String?, val type: String, val bytes: ByteArray)

val J = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true }

inline fun <reified T> ok(v: T) = Reply(200, J.encodeToString(v).toByteArray())

val OK get() = Reply(200, "{}".toByteArray())

fun fail(code: Int, msg: String): Nothing = throw HttpError(code, msg)

fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.b(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.i(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
fun JsonObject.list(k: String): List<String>? = (this[k] as? JsonArray)?.map { (it as JsonPrimitive).content }

/** One request: path groups, body, the signed-in user on demand. */
class Call(val ex: HttpExchange, val groups: List<String>, val body: ByteArray, val st: State) {
  val id get() = groups[0]
  val text get() = String(body).ifBlank { "{}" }
  val query: Map<String, String> by lazy {
    (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
      val kv = it.split('=', limit = 2)
      URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }
  }
  val user: User by lazy {
    val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    st.tokens[token]?.let { st.users[it] } ?: fail(401, "Войдите снова")
  }
  val admin: User get() = user.also { if (!it.isAdmin) fail(403, "Раздел только для администратора") }
  fun obj(): JsonObject = J.parseToJsonElement(text).jsonObject
  inline fun <reified T> decode(): T = J.decodeFromString(text)

  /** Multipart parts (files and plain form fields). */
  fun parts(): List<Part> {
    val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1) ?: fail(400, "Ожидались файлы")
    val out = mutableListOf<Part>()
    MultipartReader(Buffer().write(body), boundary).use { r ->
      while (true) {
        val p = r.nextPart() ?: break
        val cd = p.headers["Content-Disposition"] ?: ""
        val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: ""
        val file = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
        out += Part(name, file, p.headers["Content-Type"] ?: "application/octet-stream", p.body.readByteArray())
      }
    }
    return out
  }

  /** The file parts of an upload (any field with a file name, or the given field). */
  fun files(field: String) = parts().filter { it.filename != null || it.name == field }
}

class Route(val method: String, val regex: Regex, val run: Call.() -> Reply)

class Routes {
  val list = mutableListOf<Route>()
  private fun add(m: String, p: String, f: Call.() -> Reply) {
    list += Route(m, Regex(p.replace(Regex("\\{\\w*}"), "([^/]+)")), f)
  }
  fun get(p: String, f: Call.() -> Reply) = add("GET", p, f)
  fun post(p: String, f: Call.() -> Reply) = add("POST", p, f)
  fun patch(p: String, f: Call.() -> Reply) = add("PATCH", p, f)
  fun delete(p: String, f: Call.() -> Reply) = add("DELETE", p, f)
}

class DoskaServer(port: Int, adminPhone: String, paymentPhone: String = "") {
  private val state = State(adminPhone, paymentPhone)
  private val routes = routes().list
  private val pool: ExecutorService = Executors.newFixedThreadPool(4)
  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/") { handle(it) }
    executor = pool
  }
  val port: Int get() = http.address.port
  val baseUrl: String get() = "http://127.0.0.1:$port"

  fun start() = http.start()

  fun stop() {
    http.stop(0)
    pool.shutdownNow()
  }

  private fun handle(ex: HttpExchange) {
    val reply = try {
      val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
      val body = ex.requestBody.readBytes()
      val found = routes.filter { it.regex.matches(path) }
      if (found.isEmpty()) fail(404, "Не найдено")
      val r = found.firstOrNull { it.method == ex.requestMethod } ?: fail(405, "Метод не поддерживается")
      val groups = r.regex.matchEntire(path)!!.groupValues.drop(1)
      synchronized(state) { r.run(Call(ex, groups, body, state)) }
    } catch (e: HttpError) {
      err(e.code, e.message ?: "")
    } catch (e: IllegalArgumentException) {
      err(400, "Неверный запрос")
    } catch (e: Exception) {
      err(500, "Ошибка сервера")
    }
    ex.responseHeaders.add("Content-Type", reply.type)
    ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
    ex.responseBody.use { it.write(reply.body) }
  }

  private fun err(code: Int, msg: String) = Reply(code, J.encodeToString(mapOf("error" to msg)).toByteArray())
}

object ServerMain {
  @JvmStatic
  fun main(args: Array<String>) {
    if (args.size < 2) {
      System.err.println("usage: ServerMain <port> <adminPhone> [paymentPhone]")
      return
    }
    val server = DoskaServer(args[0].toInt(), args[1], args.getOrElse(2) { "" })
    server.start()
    println("Doska server stand-in on ${server.baseUrl}, admin ${args[1]}")
  }
}
