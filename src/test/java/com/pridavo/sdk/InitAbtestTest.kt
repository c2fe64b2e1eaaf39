package com.pridavo.sdk

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.storage.KVStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import start.AppHost
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The A/B config from Remote Config: the wait, its stop, the first upload to the game, the cache. */
@RunWith(RobolectricTestRunner::class)
class InitAbtestTest {
    @Test
    fun abtestConfigWaitsStopsUploadsAndCaches() {
        // offline at start: the init's Remote Config fetch fails, so a config request has to wait
        FirebaseRemoteConfig.setFetchException(Exception("offline"))
        FirebaseRemoteConfig.setValue("js_content", """{"js":"1","k":"js"}""")
        FirebaseRemoteConfig.setValue("ab_content", """{"k":"ab","up_id":"x"}""")
        FirebaseRemoteConfig.setValue("up_content", """{"u":"2","up_id":"u9"}""")
        FirebaseRemoteConfig.setValue("ab_id", "a1")
        val h = AppHost.get(false)
        val active = CopyOnWriteArrayList<Pair<String, Any?>>()
        Stardust_SDK.activeSetCallback { k, d -> active.add(k to d) }
        val answers = CopyOnWriteArrayList<Pair<Int, Map<String, String>?>>()
        val fn = { ret: Int, _: String, map: Map<String, String>? -> answers.add(ret to map); Unit }
        val ab = mapOf("js" to "1", "k" to "ab", "u" to "2")

        Stardust_SDK.abtestConfig(30, false, fn)
        h.settle(300)
        assertTrue(answers.isEmpty())
        Stardust_SDK.abtestConfigStop()
        h.settle(300)
        assertEquals(listOf(0 to ab), answers)
        // the cached form with no cache, stopped before the config loaded: its answer is not cached
        Stardust_SDK.abtestConfig(30, true, fn)
        h.settle(300)
        Stardust_SDK.abtestConfigStop()
        h.settle(300)
        assertEquals(listOf(0 to ab, 1 to ab), answers)
        assertNull(KVStore.instance!!.get(StorageKeys.abOnceKey))

        // back online: the wait's next retry loads the config; 125 s after init up_content goes to the game
        FirebaseRemoteConfig.setFetchException(null)
        ShadowLooper.idleMainLooper(125, TimeUnit.SECONDS)
        h.settle(300)
        assertEquals(listOf("abtestConfigUp" to mapOf("u" to "2")), active.filter { it.first == "abtestConfigUp" })
        assertEquals("a1^u9", ServerConfig.deviceInfo.abValue)

        // loaded: answers at once; the cached form keeps its first answer while Remote Config changes
        Stardust_SDK.abtestConfig(30, true, fn)
        h.settle(300)
        FirebaseRemoteConfig.setValue("ab_content", """{"k":"new"}""")
        Stardust_SDK.abtestConfig(30, true, fn)
        Stardust_SDK.abtestConfig(30, false, fn)
        h.settle(300)
        assertEquals(listOf(1 to ab, 1 to ab, 1 to ab + ("k" to "new")), answers.drop(2))
    }
}
