/*
 * These are the HTTP calls of the Colab integration. Backend methods go through backend, which
 * gets the access token from GoogleOAuthService (signing in when nothing is stored) and prefixes
 * the path with the backend URL plus /api/. Runtime methods go through runtime, which sends the
 * proxy token in a header instead. All requests share one HttpClient and end in send, which
 * returns a 2xx body and turns other responses into exceptions. The shared Jackson mapper reads
 * the JSON.
 */
package com.intellij.jupyter.py.colab.client

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.jupyter.py.colab.auth.GoogleOAuthService
import com.intellij.openapi.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Colab's backend, called as the signed-in Google account at the address in the system property
 * `colab.backend.url`, and the Jupyter API of the runtimes it assigns.
 */
class ColabClient : Disposable.Default {
    suspend fun getCcuInfo(): CcuInfo = mapper.readValue(backend("GET", "ccu-info"))

    suspend fun listAssignments(): List<Assignment> = mapper.readValue<AssignmentList>(backend("GET", "assignments")).assignments

    /**
     * The variant prints as its enum name, so GPU with T4 gives
     * assignments?id=abc&variant=GPU&accelerator=T4.
     */
    suspend fun assign(id: String, variant: Variant, accelerator: String): AssignResult =
        mapper.readValue(backend("POST", "assignments?id=$id&variant=$variant&accelerator=$accelerator"))

    suspend fun refreshConnection(endpoint: String): RuntimeProxyInfo = mapper.readValue(backend("POST", "assignments/$endpoint/token"))

    suspend fun keepAlive(endpoint: String) {
        backend("POST", "assignments/$endpoint/keep-alive")
    }

    suspend fun unassign(endpoint: String) {
        backend("DELETE", "assignments/$endpoint")
    }

    /**
     * baseUrl is a runtime proxy's URL, so these calls go straight to the runtime rather than to
     * the backend address.
     */
    suspend fun listSessions(baseUrl: String, token: String): List<Session> = mapper.readValue(runtime("GET", "$baseUrl/api/sessions", token))

    suspend fun deleteSession(baseUrl: String, token: String, sessionId: String) {
        runtime("DELETE", "$baseUrl/api/sessions/$sessionId", token)
    }

    private suspend fun backend(method: String, path: String): String {
        // The token is fetched for every request, so one within a minute of expiry is refreshed
        // first, and a signed-out user is sent through browser sign-in.
        val accessToken = GoogleOAuthService.getInstance().getFullCredentialsOrLogin().accessToken
        // This default applies when the property is unset; ColabTest points the property at its
        // stub server.
        val backendUrl = System.getProperty("colab.backend.url", "https://colab.research.google.com")
        return send(request(method, "$backendUrl/api/$path").header("Authorization", "Bearer $accessToken"))
    }

    private suspend fun runtime(method: String, url: String, token: String) =
        send(request(method, url).header("X-Colab-Runtime-Proxy-Token", token))

    /**
     * Every request, POST included, is sent without a body.
     */
    private fun request(method: String, url: String) = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody())

    companion object {
        // Unknown JSON fields are ignored, so responses may carry more fields than the data
        // classes below declare.
        internal val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}

/**
 * One HttpClient is shared by every call of send, whether from ColabClient or from
 * GoogleOAuthService.
 */
private val http: HttpClient = HttpClient.newHttpClient()

/** The response's body; a refusal becomes the exception for the reason that its JSON body names. */
internal suspend fun send(request: HttpRequest.Builder): String {
    // The blocking HttpClient.send runs on the IO dispatcher rather than on the caller's thread.
    val response = withContext(Dispatchers.IO) { http.send(request.build(), HttpResponse.BodyHandlers.ofString()) }
    if (response.statusCode() in 200..299) return response.body()
    // The reason is read whatever the status code. A 400 with {"reason":"INSUFFICIENT_QUOTA"}
    // becomes InsufficientQuotaException. A body that is not JSON gives null through runCatching,
    // so a 500 with an HTML page becomes an IOException with status and body.
    throw when (runCatching { ColabClient.mapper.readTree(response.body())["reason"]?.asText() }.getOrNull()) {
        "TOO_MANY_ASSIGNMENTS" -> TooManyAssignmentsException()
        "INSUFFICIENT_QUOTA" -> InsufficientQuotaException()
        "DENYLISTED" -> DenylistedException()
        "NOT_FOUND" -> NotFoundException("Not found: ${response.uri()}")
        else -> IOException("${response.uri()} failed: ${response.statusCode()} ${response.body()}")
    }
}

/** Colab's runtime variants; statistics log these names. */
enum class Variant { DEFAULT, GPU, TPU }

data class CcuInfo(val eligibleGpus: List<String>, val eligibleTpus: List<String>)

data class RuntimeProxyInfo(val url: String, val token: String, val tokenExpiresInSeconds: Long)

/**
 * runtimeProxyInfo is nullable, so an assignment may arrive without connection details.
 */
data class Assignment(val variant: Variant, val accelerator: String, val endpoint: String, val runtimeProxyInfo: RuntimeProxyInfo?)

data class AssignmentList(val assignments: List<Assignment>)

data class AssignResult(val assignment: Assignment)

data class Session(val id: String)

/**
 * send throws these four exceptions for the matching reason values of a refused response.
 */
class TooManyAssignmentsException : Exception("Too many assignments")

class InsufficientQuotaException : Exception("Insufficient quota")

class DenylistedException : Exception("Account is denylisted")

class NotFoundException(message: String) : Exception(message)
