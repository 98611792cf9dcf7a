package co.valleto.app

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api's session rules: against the stand-in server, or a loopback server that answers as each case needs. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val standIn = StandIn()
    private val vault = SessionVault(ApplicationProvider.getApplicationContext())
    private var fake: HttpServer? = null

    /** A loopback server whose replies come from [answer] (status and body for each request body). */
    private fun fake(answer: (JSONObject) -> Pair<Int, JSONObject>) {
        fake = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val (status, body) = answer(JSONObject(exchange.requestBody.readBytes().decodeToString()))
                val bytes = body.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        System.setProperty("valleto.endpoint", "http://127.0.0.1:${fake!!.address.port}/")
    }

    @After fun stopFake() { fake?.stop(0) }

    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun withoutATokenACallFailsWith401BeforeTheNetwork() {
        System.setProperty("valleto.endpoint", "http://127.0.0.1:9/")
        assertEquals(401, (failure { Api(vault).request("session") } as ApiFailure).status)
    }

    @Test
    fun loginSavesOnlyAWellFormedToken() {
        standIn.start()
        val api = Api(vault)
        runBlocking { api.login("ana", "ana-clave-2026") }
        val saved = vault.token()!!
        assertTrue(saved.matches(Regex("[a-f0-9]{64}")))
        fake { 200 to JSONObject().put("token", "NOT-A-TOKEN") }
        assertEquals(502, (failure { api.login("ana", "ana-clave-2026") } as ApiFailure).status)
        assertEquals(saved, vault.token())
        assertEquals(saved, api.token)
    }

    @Test
    fun aReplyFromASessionChangedMidCallIsDropped() {
        vault.save("a".repeat(64))
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        fake { arrived.countDown(); release.await(5, TimeUnit.SECONDS); 200 to JSONObject().put("ok", true) }
        val api = Api(vault)
        val error = failure {
            coroutineScope {
                val call = async(Dispatchers.IO) { api.request("inbox") }
                arrived.await(5, TimeUnit.SECONDS)
                api.clear()
                release.countDown()
                call.await()
            }
        }
        assertTrue(error is CancellationException)
    }

    @Test
    fun mutateKeepsItsRequestIDAcrossARetryAndTakesANewOneAfterSuccess() {
        vault.save("b".repeat(64))
        val ids = mutableListOf<String>()
        fake { body -> ids += body.str("requestID"); (if (ids.size == 1) 500 else 200) to JSONObject().put("error", "ocupado") }
        val api = Api(vault)
        val fields = JSONObject().put("b", 2).put("a", JSONObject().put("y", 1).put("x", 0))
        assertEquals(500, (failure { api.mutate("sale_create", fields) } as ApiFailure).status)
        runBlocking { api.mutate("sale_create", JSONObject().put("a", JSONObject().put("x", 0).put("y", 1)).put("b", 2)) }
        runBlocking { api.mutate("sale_create", fields) }
        assertEquals(ids[0], ids[1])
        assertNotEquals(ids[1], ids[2])
    }
}
