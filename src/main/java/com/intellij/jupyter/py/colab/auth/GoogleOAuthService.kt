/*
 * This service obtains, refreshes and stores the Google OAuth tokens that the Colab backend calls
 * need. signIn starts a one-shot HTTP server on a loopback port, opens the browser at the
 * authorisation page and waits for the redirect to carry a code. requestTokens trades a code or
 * refresh token for tokens, asks the userinfo endpoint for the email and writes everything to one
 * PasswordSafe entry. getFullCredentialsOrLogin reads that entry for callers such as ColabClient.
 * signOut clears the entry, after which isSingIn is false.
 */
package com.intellij.jupyter.py.colab.auth

import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.ide.BrowserUtil
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.jupyter.py.colab.client.ColabClient.Companion.mapper
import com.intellij.jupyter.py.colab.client.send
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpRequest

/**
 * Google sign-in by OAuth's loopback flow. The email is the readable user name of a PasswordSafe entry whose
 * secret holds the tokens. The system property `colab.google.url` moves the sign-in addresses under that address;
 * `colab.oauth.client.id` is the OAuth client id.
 */
@Service(Service.Level.APP)
class GoogleOAuthService {
    companion object {
        /**
         * Every read and write in this class uses this one key, so a new sign-in replaces the
         * entry of any earlier account.
         */
        private val CREDENTIALS = CredentialAttributes("colab.google.credentials")

        fun getInstance(): GoogleOAuthService = ApplicationManager.getApplication().service()
    }

    data class NotSecretCredentials(val userEmail: String)

    /**
     * expiresAtMillis is absolute epoch time: requestTokens adds expires_in times 1000 to the
     * current time, so 3599 s gives now + 3,599,000 ms.
     */
    data class FullCredentials(val userEmail: String, val accessToken: String, val refreshToken: String, val expiresAtMillis: Long)

    /**
     * Only the user name is read, so the JSON secret is never parsed here; this is null when
     * nothing is stored.
     */
    val notSecretCredentials: NotSecretCredentials?
        get() = PasswordSafe.instance.get(CREDENTIALS)?.userName?.let(::NotSecretCredentials)

    fun isSingIn(): Boolean = notSecretCredentials != null

    /** Refreshes the access token when it has less than a minute left; signs in when nothing is stored. */
    suspend fun getFullCredentialsOrLogin(): FullCredentials {
        val stored = PasswordSafe.instance.get(CREDENTIALS)?.getPasswordAsString() ?: return signIn()
        val credentials = mapper.readValue<FullCredentials>(stored)
        // A token expiring 30 s from now fails the 60_000 ms margin and is refreshed; one expiring
        // in 5 minutes is returned as stored.
        if (credentials.expiresAtMillis > System.currentTimeMillis() + 60_000) return credentials
        return requestTokens("grant_type" to "refresh_token", "refresh_token" to credentials.refreshToken)
    }

    /** Opens the browser at the authorisation address and takes the code from its redirect to 127.0.0.1. */
    suspend fun signIn(): FullCredentials {
        val code = CompletableDeferred<String>()
        // Port 0 lets the system choose a free port, which then goes into redirect_uri; a backlog
        // of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path is handled. Only the first request completes the deferred, since a
        // CompletableDeferred completes once; later requests still get 200. In the query parser,
        // "code=4%2F0" becomes "code" to "4/0".
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            // A redirect without a code, for example one with only an error parameter, makes the
            // await below throw an IOException that names that error.
            query["code"]?.let(code::complete) ?: code.completeExceptionally(IOException("Sign-in failed: ${query["error"]}"))
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        // The server listens before the browser is opened, so the redirect cannot arrive before
        // there is a handler for it.
        server.start()
        try {
            val redirectUri = "http://127.0.0.1:${server.address.port}"
            val query = form("client_id" to clientId(), "redirect_uri" to redirectUri, "response_type" to "code",
                             "scope" to "email https://www.googleapis.com/auth/colaboratory", "access_type" to "offline")
            withContext(Dispatchers.IO) { BrowserUtil.browse(googleUrl("https://accounts.google.com/o/oauth2/v2/auth", "/auth") + "?" + query) }
            // code.await() suspends until the redirect arrives or the coroutine is cancelled; in
            // either case the finally block stops the server.
            return requestTokens("grant_type" to "authorization_code", "code" to code.await(), "redirect_uri" to redirectUri)
        }
        finally {
            // stop(0) closes the server at once, without waiting for exchanges in progress.
            server.stop(0)
        }
    }

    /**
     * Setting null removes the entry, so notSecretCredentials is null and isSingIn is false
     * afterwards.
     */
    fun signOut() = PasswordSafe.instance.set(CREDENTIALS, null)

    /** Exchanges the grant at the token endpoint, reads the account's email and stores both. */
    private suspend fun requestTokens(vararg grant: Pair<String, String>): FullCredentials {
        // Both kinds of grant post the form with client_id appended. A code grant also repeats the
        // redirect_uri used in the authorisation request.
        val tokens = mapper.readTree(send(HttpRequest.newBuilder(URI.create(googleUrl("https://oauth2.googleapis.com/token", "/token")))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form(*grant, "client_id" to clientId())))))
        val accessToken = tokens["access_token"].asText()
        val userInfo = mapper.readTree(send(HttpRequest.newBuilder(URI.create(googleUrl("https://www.googleapis.com/oauth2/v3/userinfo", "/userinfo")))
            .header("Authorization", "Bearer $accessToken")))
        // A refresh response without refresh_token keeps the one passed in the grant. For a code
        // grant without one, getValue throws NoSuchElementException.
        val refreshToken = tokens["refresh_token"]?.asText() ?: grant.toMap().getValue("refresh_token")
        val credentials = FullCredentials(userInfo["email"].asText(), accessToken, refreshToken,
                                          System.currentTimeMillis() + tokens["expires_in"].asLong() * 1000)
        // Credentials are stored before returning, so the next getFullCredentialsOrLogin reads the
        // new token instead of refreshing again.
        PasswordSafe.instance.set(CREDENTIALS, Credentials(credentials.userEmail, mapper.writeValueAsString(credentials)))
        return credentials
    }

    private fun googleUrl(default: String, path: String) = System.getProperty("colab.google.url")?.let { it + path } ?: default

    private fun clientId() = System.getProperty("colab.oauth.client.id").orEmpty()

    /**
     * Values are URL-encoded and keys are not; "scope" to "email x" gives scope=email+x.
     */
    private fun form(vararg params: Pair<String, String>) =
        params.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
}
