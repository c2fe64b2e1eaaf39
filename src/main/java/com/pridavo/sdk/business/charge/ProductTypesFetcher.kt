/*
 * Fetches the server's mapping from product id to product type and passes it to a callback. The
 * callback is registered on the event bus first. Every outcome of the POST request is sent to that
 * receiver id, so fn gets either a map or null.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.JsonUtils
import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject

class ProductTypesFetcher {
    fun fetchProductTypes(retries: Int, fn: (map: Map<String, Int>?) -> Unit) {
        val eventId = eventBus.addReceiver { _, data: Map<String, Int>?, _ ->
            fn(data)
        }

        val request =
            HttpRequest("POST", ServerConfig.buildDefaultUrl("/sdk/api/product"), retries)
        RequestBuilder.post(request, emptyMap(), 0) { error, resp, _ ->
            if (error != null) {
                sendAsync(eventId, null)
            } else {
                val body = resp!!.jsonBody!!
                val content = JsonUtils.getArray(body, "content")
                // A missing content array is reported as an exception before the caller gets null.
                if (content == null) {
                    ExceptionReporter
                        .reportException(
                            SdkException(
                                "HandlerProductTypes_fail",
                                "content empty"
                            )
                        )
                    sendAsync(eventId, null)

                } else {
                    val types = mutableMapOf<String, Int>()
                    content.forEach { item ->
                        if (item is JsonObject) {
                            val id = JsonUtils.getString(item, "id")
                            val type = JsonUtils.getLong(item, "type")
                            // Entries that are not objects, or that lack an id or a type, are
                            // skipped. A repeated id keeps the last type, and toInt keeps only the
                            // low 32 bits of the Long.
                            if (id != null && type != null) {
                                types[id] = type.toInt()
                            }
                        }
                    }
                    Napier.i(tag = ProductTypesFetcher::class.simpleName) { "request,types=${types}" }
                    // An empty result, including one where every entry was skipped, is passed on
                    // as null, so the caller cannot tell it apart from a failure.
                    sendAsync(eventId, if (types.isEmpty()) null else types)
                }
            }
        }
    }
}
