// Stand-in for the IDE platform's BrowserUtil: a browser whose user approves, fetching the address and following its redirects.
package com.intellij.ide

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

object BrowserUtil {
  private val browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()

  fun browse(url: String) {
    browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding())
  }
}
