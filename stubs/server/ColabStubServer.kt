// Stub server: one plain stand-in, on a loopback port, for Colab's backend (assignments, and the Jupyter session API
// of each assigned runtime) and for Google's sign-in (approves at once). Not a rebuild of either.
package stub.server

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ColabStubServer(
  port: Int = 0,
  private val email: String = "user@example.com",
  private val eligibleGpus: List<String> = listOf("T4"),
  private val eligibleTpus: List<String> = emptyList(),
  var maxAssignments: Int = 2,
  var denylisted: Boolean = false,
  var idleSeconds: Long = 3600,
) {
  private val tokenSeconds = 3600
  class Runtime(val owner: String, val endpoint: String, val variant: String, val accelerator: String) {
    var token: String = newId()
    var lastUsed: Long = System.currentTimeMillis()
    var keepAlives: Int = 0
    val sessions = ConcurrentHashMap<String, Map<String, Any?>>()
  }

  /** Assigned runtimes by endpoint. */
  val runtimes = ConcurrentHashMap<String, Runtime>()
  /** Accounts by authorisation code, refresh token and access token. */
  private val grants = ConcurrentHashMap<String, String>()
  private val mapper = jacksonObjectMapper()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path.trim('/').split('/')
      val query = parse(exchange.requestURI.rawQuery)
      // Access tokens never expire here, despite the expires_in sent, unlike Google's.
      val account = grants[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
      when {
        path[0] == "auth" -> {
          // Unlike Google's sign-in, the stub neither checks redirect_uri against a registered
          // client nor sends back the request's state parameter.
          exchange.responseHeaders.add("Location", "${query["redirect_uri"]}?code=${grant("code")}")
          reply(exchange, 302, "")
        }
        // Client id, client secret and redirect_uri go unchecked here, though Google's token
        // endpoint checks the client and, for a code, the redirect_uri; the reply also has no
        // token_type field.
        path[0] == "token" -> parse(exchange.requestBody.readAllBytes().decodeToString()).let { form ->
          val refreshToken = form["refresh_token"] ?: form["code"]?.let { grants.remove(it) }?.let { grant("refresh") }
          if (grants[refreshToken.orEmpty()] == null) reply(exchange, 400, mapOf("error" to "invalid_grant"))
          else reply(exchange, 200, mapOf("access_token" to grant("access"), "refresh_token" to refreshToken, "expires_in" to tokenSeconds))
        }
        path[0] == "runtimes" -> runtime(exchange, runtimes[path[1]], path.drop(2))
        account == null -> reply(exchange, 401, mapOf("reason" to "UNAUTHENTICATED"))
        path[0] == "userinfo" -> reply(exchange, 200, mapOf("email" to account))
        else -> backend(exchange, account, exchange.requestMethod + " " + path.drop(1).joinToString("/"), query)
      }
    }
  }

  fun start(): ColabStubServer = apply { server.start() }

  fun stop() = server.stop(0)

  private fun grant(kind: String) = "$kind-${newId()}".also { grants[it] = email }

  private fun backend(exchange: HttpExchange, account: String, call: String, query: Map<String, String>) {
    val now = System.currentTimeMillis()
    runtimes.values.removeIf { now - it.lastUsed > idleSeconds * 1000 }
    val owned = runtimes.values.filter { it.owner == account }
    val runtime = owned.find { it.endpoint == call.split('/').getOrNull(1) }
    val variant = query["variant"]
    val accelerator = query["accelerator"]
    val refusal = when {
      call != "POST assignments" -> null
      denylisted -> "DENYLISTED"
      owned.size >= maxAssignments -> "TOO_MANY_ASSIGNMENTS"
      variant == "GPU" && accelerator !in eligibleGpus || variant == "TPU" && accelerator !in eligibleTpus -> "INSUFFICIENT_QUOTA"
      else -> null
    }
    when {
      refusal != null -> reply(exchange, 403, mapOf("reason" to refusal))
      call == "GET ccu-info" -> reply(exchange, 200, mapOf("eligibleGpus" to eligibleGpus, "eligibleTpus" to eligibleTpus))
      call == "GET assignments" -> reply(exchange, 200, mapOf("assignments" to owned.map { assignment(it, null) }))
      call == "POST assignments" -> {
        val assigned = Runtime(account, "m-" + newId(), variant!!, accelerator!!).also { runtimes[it.endpoint] = it }
        reply(exchange, 200, mapOf("assignment" to assignment(assigned, proxyInfo(assigned))))
      }
      runtime == null -> reply(exchange, 404, mapOf("reason" to "NOT_FOUND"))
      call.endsWith("/token") -> reply(exchange, 200, proxyInfo(runtime.apply { token = newId() }))
      call.endsWith("/keep-alive") -> reply(exchange, 200, mapOf("kept" to ++runtime.apply { lastUsed = now }.keepAlives))
      call.startsWith("DELETE") -> reply(exchange, 200, mapOf("unassigned" to runtimes.remove(runtime.endpoint)?.endpoint))
      else -> reply(exchange, 404, mapOf("reason" to "NOT_FOUND"))
    }
  }

  private fun assignment(runtime: Runtime, proxyInfo: Any?) = mapOf(
    "variant" to runtime.variant, "accelerator" to runtime.accelerator, "endpoint" to runtime.endpoint, "runtimeProxyInfo" to proxyInfo,
  )

  private fun proxyInfo(runtime: Runtime) =
    mapOf("url" to "$url/runtimes/${runtime.endpoint}", "token" to runtime.token, "tokenExpiresInSeconds" to tokenSeconds)

  /** Jupyter's session API, answered only with the runtime's current token. */
  private fun runtime(exchange: HttpExchange, runtime: Runtime?, path: List<String>) {
    val method = exchange.requestMethod
    when {
      runtime == null || exchange.requestHeaders.getFirst("X-Colab-Runtime-Proxy-Token") != runtime.token ->
        reply(exchange, 403, mapOf("reason" to "FORBIDDEN"))
      path.take(2) != listOf("api", "sessions") -> reply(exchange, 404, mapOf("reason" to "NOT_FOUND"))
      method == "GET" -> reply(exchange, 200, runtime.sessions.values)
      method == "POST" -> {
        // A Jupyter server starts a kernel for a new session and returns it under kernel; the stub
        // stores the request body plus a new id.
        val session = mapper.readValue<Map<String, Any?>>(exchange.requestBody) + ("id" to newId())
        runtime.sessions[session["id"] as String] = session
        reply(exchange, 201, session)
      }
      // Jupyter answers a deleted session with 204 and no body; this stub sends 200 with an empty
      // object.
      method == "DELETE" && runtime.sessions.remove(path.last()) != null -> reply(exchange, 200, emptyMap<String, Any>())
      else -> reply(exchange, 404, mapOf("reason" to "NOT_FOUND"))
    }
  }

  private fun reply(exchange: HttpExchange, status: Int, body: Any) {
    val bytes = mapper.writeValueAsBytes(body)
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun parse(form: String?) = form.orEmpty().split('&').filter { '=' in it }
    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
}

private fun newId() = UUID.randomUUID().toString()

/** Options: --port, --email, --gpus T4,A100, --tpus V2, --max-assignments, --denylisted true, --idle-seconds. */
fun main(args: Array<String>) {
  val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
  fun list(name: String, default: String) = (options[name] ?: default).split(',').filter(String::isNotEmpty)
  val server = ColabStubServer(
    options["port"]?.toInt() ?: 8765, options["email"] ?: "user@example.com", list("gpus", "T4"), list("tpus", ""),
    options["max-assignments"]?.toInt() ?: 2, options["denylisted"].toBoolean(),
    options["idle-seconds"]?.toLong() ?: 3600,
  ).start()
  println("Colab stub server listening on ${server.url}")
}
