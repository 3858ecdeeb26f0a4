/*
 * Stand-in for the site's API: an HTTPS server on 127.0.0.1:443 for the calls that the app makes.
 * The fixed hosts site.example, steps-api.example and updates.example reach it through settings,
 * not code: the hosts file stubs/hosts and the key store target/stub.p12 (stub.args in pom.xml).
 * It holds the Web client-id and the releases of stubs/site.json, keeps step counts per key and
 * day, serves the release APKs of stubs/, and records every other request.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object SiteStub {
    private val data = JSONObject(File("stubs/site.json").readText())
    /** the Web client-id that app_cfg gives; "" means Google sign-in is off on the site */
    @Volatile var google: String = data.getString("google")
    /** the releases that app_update chooses the newest of */
    @Volatile var releases: List<JSONObject> = data.getJSONArray("releases").let { a -> List(a.length()) { a.getJSONObject(it) } }
    /** app_steps counts: "key/day" to n */
    val steps = ConcurrentHashMap<String, Long>()
    /** every other request, as its https URL */
    val hits = CopyOnWriteArrayList<String>()
    private var server: HttpsServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, pass) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { answer(it) }
            start()
        }
    }

    @Synchronized fun stop() { server?.stop(0); server = null }

    private fun answer(x: HttpExchange) {
        val q = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val apk = File("stubs", x.requestURI.path.substringAfterLast('/'))
        val (code, body) = when {
            q["p"] == "api" && q["do"] == "app_cfg" -> 200 to JSONObject().put("google", google).toString().toByteArray()
            q["p"] == "api" && q["do"] == "app_update" ->
                200 to (releases.maxByOrNull { it.getInt("code") } ?: JSONObject()).toString().toByteArray()
            q["p"] == "api" && q["do"] == "app_steps" -> {
                val n = q["n"]?.toLongOrNull()
                if (q["k"].isNullOrEmpty() || q["day"].isNullOrEmpty() || n == null) 400 to "{}".toByteArray()
                else { steps[q["k"] + "/" + q["day"]] = n; 200 to "{\"ok\":1}".toByteArray() }
            }
            apk.name.endsWith(".apk") && apk.isFile -> 200 to apk.readBytes()
            else -> { hits += "https://" + x.requestHeaders.getFirst("Host") + x.requestURI; 200 to "{}".toByteArray() }
        }
        x.sendResponseHeaders(code, body.size.toLong())
        x.responseBody.use { it.write(body) }
    }
}
