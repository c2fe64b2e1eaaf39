/*
 * Robolectric tests for the SDK's common layer: the event bus with its gated queue and one-shot
 * receivers, the HTTP client's status, retry and ret checks against a local server, the SQLite
 * session, the key-value store, and the Bootstrapper cipher and save file. The Before step builds
 * a fresh activity and initializes AppContext and then Bootstrapper ahead of every test. Bus tests
 * drain the main looper with idleMain before asserting, and HTTP tests block on a latch until the
 * client's callback has run.
 */
package com.pridavo.sdk.common

import android.app.Activity
import android.os.Looper
import com.pridavo.sdk.Bootstrapper
import com.pridavo.sdk.common.event.CallbackMessage
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventData
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.QueuedEventHandler
import com.pridavo.sdk.common.http.ErrorType
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResponse
import com.pridavo.sdk.common.http.httpRetryCheckApi
import com.pridavo.sdk.common.storage.AppDatabase
import com.pridavo.sdk.common.storage.DatabaseSession
import com.pridavo.sdk.common.storage.KVStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonBaseTest {

    private lateinit var activity: Activity

    /**
     * AppContext gets the new activity before Bootstrapper.init runs, and both run again for each
     * test.
     */
    @Before
    fun attach() {
        activity = Robolectric.buildActivity(Activity::class.java).create().get()
        AppContext.initialize(ExceptionReporter, activity)
        Bootstrapper.init()
    }

    /**
     * Runs the tasks queued on the main looper; bus results are only read after this has run.
     */
    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun busHoldsMessageUntilItsGateIsActiveThenDeliversItOnce() {
        val bus = EventBus()
        val handled = mutableListOf<String>()
        val answers = mutableListOf<String>()
        // Handler for event 1: it records the data and answers through the context's queue with
        // ret 1 and result done:<data>, which the posted callback turns into the string 1,done:a.
        val handler = QueuedEventHandler<String>(1) { id, data, ctx: EventHandlerContext ->
            handled += data
            ctx.eventQueue.handleCallback(CallbackMessage(id, 1, 0, "done:$data"))
        }.on(2)
        bus.registerManagers(object : EventProvider {
            override fun handlers(): List<EventHandlerBase<*, *>> = listOf(handler)
        })

        bus.postMessage(EventData<String, String>(1, "a") { ret, _, result -> answers += "$ret,$result" })
        idleMain()
        assertTrue(handled.isEmpty())

        bus.send(2, null)
        idleMain()
        // A second send of the gate must not deliver the handled message again, so handled still
        // holds exactly one entry.
        bus.send(2, null)
        idleMain()
        assertEquals(listOf("a"), handled)
        assertEquals(listOf("1,done:a"), answers)
    }

    @Test
    fun oneShotReceiverFiresTheAskedNumberOfTimes() {
        val bus = EventBus()
        bus.registerManagers()
        val got = mutableListOf<Pair<Int, String>>()
        // Asks for two deliveries: x arrives with the id and y with -1. The third send, z, finds
        // no receiver and is not recorded.
        val id = bus.addReceiver<String>(2) { eventId, data, _ -> got += eventId to data }
        bus.send(id, "x")
        bus.send(id, "y")
        bus.send(id, "z")
        idleMain()
        // the last delivery passes -1 and removes the receiver
        assertEquals(listOf(id to "x", -1 to "y"), got)
    }

    /**
     * Calls HttpClient.execute with check as the response check, then blocks the test thread on a
     * latch until the callback has stored the error and response pair. The test fails if that
     * takes more than 20 seconds.
     */
    private fun fetch(req: HttpRequest, check: (HttpError?, HttpResponse?) -> HttpError?): Pair<HttpError?, HttpResponse?> {
        var result: Pair<HttpError?, HttpResponse?>? = null
        val done = CountDownLatch(1)
        HttpClient.execute(req, { e, r -> result = e to r; done.countDown() }, check)
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return result!!
    }

    @Test
    fun httpClientChecksStatusRetriesAndRet() {
        val flakyHits = AtomicInteger()
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Registers a path whose handler sends the status and body from answer, with the body's
        // byte count as its length.
        fun reply(path: String, answer: () -> Pair<Int, String>) = server.createContext(path) { ex ->
            val (status, body) = answer()
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        reply("/ok") { 200 to """{"ret":1,"content":{"v":"x"}}""" }
        reply("/down") { 500 to "boom" }
        // /flaky answers 503 with an empty body on its first hit and 200 with ret 1 after that;
        // flakyHits counts the requests that arrived.
        reply("/flaky") { if (flakyHits.incrementAndGet() == 1) 503 to "" else 200 to """{"ret":1}""" }
        reply("/refused") { 200 to """{"ret":0,"msg":"no"}""" }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"

            val (okErr, okResp) = fetch(HttpRequest("GET", "$base/ok"), ::httpRetryCheckApi)
            assertNull(okErr)
            assertEquals("{\"v\":\"x\"}", okResp!!.jsonBody!!["content"].toString())

            // A 500 status is expected back as a CHECK error that carries the status as its code.
            val (downErr, _) = fetch(HttpRequest("POST", "$base/down"), ::httpRetryCheckApi)
            assertEquals(500, downErr!!.code)
            assertEquals(ErrorType.CHECK, downErr.type)

            // With retries = 2, the first 503 is retried and the second hit succeeds, so exactly
            // two requests reach the server.
            val (flakyErr, _) = fetch(HttpRequest("GET", "$base/flaky", retries = 2), ::httpRetryCheckApi)
            assertNull(flakyErr)
            assertEquals(2, flakyHits.get())

            // Status 200 with ret 0 is still a CHECK error, and the response is handed back
            // together with the error.
            val (refusedErr, refusedResp) = fetch(HttpRequest("GET", "$base/refused"), ::httpRetryCheckApi)
            assertEquals(ErrorType.CHECK, refusedErr!!.type)
            assertEquals(200, refusedResp!!.statusCode)
        } finally {
            // Stopping in finally releases the port even when an assertion fails; 0 means no wait
            // for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun databaseSessionInsertsAndQueriesWithParameters() {
        val db = AppDatabase("test", listOf("create table t (id integer primary key autoincrement, k text, n integer)"))
        val session = DatabaseSession(db.helper, db.name)
        // The quote in a'b only survives if values go in as bound parameters, since pasting it
        // into the SQL text would end the string literal early.
        val first = session.insert("insert into t (k, n) values (?, ?)", "a'b", 1)
        session.insert("insert into t (k, n) values (?, ?)", "c", 2)
        assertNotEquals(-1L, first)
        val rows = session.queryList("select k, n from t where n >= ? order by n", 1)
        assertEquals(listOf("a'b", "c"), rows.map { it["k"] })
        assertEquals("c", session.queryMap("select k from t where k = ?", "c")!!["k"])
        // When no row matches, queryMap is expected to give null, not an empty map.
        assertNull(session.queryMap("select k from t where k = ?", "none"))
    }

    @Test
    fun kvStoreKeepsTypedValuesAndGivesNullForAMissingKey() {
        val store = KVStore.instance!!
        store.put("s", "text")
        store.put("b", true)
        store.put("i", 7)
        // 1 shl 40 is 1099511627776, which is beyond Int range, so this checks that longs are not
        // cut to 32 bits.
        store.put("l", 1L shl 40)
        assertEquals("text", store.getString("s"))
        assertTrue(store.getBoolean("b"))
        assertEquals(7, store.getInt("i"))
        assertEquals(1L shl 40, store.getLong("l"))
        assertNull(store.getString("missing"))
        // A missing key gives null for a string but 0 for a long.
        assertEquals(0L, store.getLong("missing"))
        store.remove("s")
        assertFalse(store.contains("s"))
    }

    @Test
    fun nativeCipherAndSaveFileRoundTrip() {
        // The input mixes punctuation with the non-ASCII é to check that encrypt and decrypt keep
        // every character.
        val cipher = Bootstrapper.encrypt(activity, ",did-1_^é")
        assertNotEquals(",did-1_^é", cipher)
        // Encrypting the same text twice must give the same cipher text.
        assertEquals(cipher, Bootstrapper.encrypt(activity, ",did-1_^é"))
        assertEquals(",did-1_^é", Bootstrapper.decrypt(cipher))
        // Input that cannot be decrypted gives null rather than an exception.
        assertNull(Bootstrapper.decrypt("zz"))
        assertEquals(1, Bootstrapper.e())

        val file = File(activity.filesDir, "save.bin").absolutePath
        // encodeAndSave returns null on success; decodeFile then gives a two-element array holding
        // the saved text and a null.
        assertNull(Bootstrapper.encodeAndSave("{\"level\":3}", file))
        assertArrayEquals(arrayOf<String?>("{\"level\":3}", null), Bootstrapper.decodeFile(file))
        // For a file that does not exist, the first entry is null.
        assertNull(Bootstrapper.decodeFile(File(activity.filesDir, "none.bin").absolutePath)[0])
    }
}
