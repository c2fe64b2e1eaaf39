/*
 * Sends the player's leaderboard profile and score to the server and pages through ranked entries.
 * handlers() registers four handlers, three of them chained with on(Login). A query needs an
 * earlier init for the same type, which stores the options and paging cursors in queryOffsets.
 * Each query posts the cursor for its direction. A receiver added to the event queue then saves
 * the returned cursor and calls back with the parsed rows. Profile and score updates go to the
 * same user endpoint, and only when autoLogin is on.
 */
package com.pridavo.sdk.business.lb

import com.pridavo.sdk.Stardust_DataLbQuery
import com.pridavo.sdk.Stardust_LbQueryInitOptions
import com.pridavo.sdk.Stardust_LbUserUpdateOptions
import com.pridavo.sdk.business.BindEmailData
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.commonClient
import com.pridavo.sdk.business.login1.LoginModule
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventListener
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.EventReceiver
import com.pridavo.sdk.common.event.QueuedEventHandler
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.util.jsonArrayOrNull
import com.pridavo.sdk.common.util.jsonObjectOrNull
import com.pridavo.sdk.common.util.optBoolean
import com.pridavo.sdk.common.util.optLong
import com.pridavo.sdk.common.util.optString
import com.pridavo.sdk.common.util.stringOrNull
import kotlinx.serialization.json.JsonObject

internal class LeaderboardModule : EventProvider {
    companion object {
        private val logger = Logger2(LeaderboardModule::class)

        /**
         * Builds one row from a server entry. A missing score reads as -1, so it and any score not
         * above zero give null, which the caller drops. Missing text fields become empty strings
         * and current defaults to false. The Long score is narrowed with toInt.
         */
        private fun parse(json: JsonObject): Stardust_DataLbQuery? {
            val score = json.optLong("score", -1L)
            if (score <= 0) {
                return null
            }
            return Stardust_DataLbQuery(
                json.optString("displayName", ""),
                json.optString("photoUrl", ""),
                score.toInt(),
                json.optString("country", ""),
                json.optBoolean("current", false)
            )
        }
    }

    override fun attach(queue: EventBus) {
    }

    override fun handlers(): List<EventHandlerBase<*, *>> {
        return listOf(
            QueuedEventHandler(EventType.LeaderboardUserUpdate.ordinal, this::callUserUpdate)
                .on(EventType.Login.ordinal),
            EventReceiver(EventType.LeaderboardScore.ordinal, this::onScore)
                .on(EventType.Login.ordinal),
            EventReceiver(EventType.LeaderboardQueryInit.ordinal, this::onQueryInit),
            QueuedEventHandler(EventType.LeaderboardQuery.ordinal, this::callQuery)
                .on(EventType.Login.ordinal)
        )
    }

    /**
     * Paging state for one leaderboard type. firstOffset serves queries with the direction flag
     * true and lastOffset those with it false. Both start null, so the first query in each
     * direction sends an empty offset.
     */
    data class QueryOffset(
        val options: Stardust_LbQueryInitOptions,
    ) {
        var firstOffset: String? = null
        var lastOffset: String? = null
    }

    /**
     * Keyed by type, so a repeated init for a type replaces its entry and resets both cursors.
     */
    private val queryOffsets = mutableMapOf<Stardust_LbQueryInitOptions.Type, QueryOffset>()

    private fun callQuery(
        eventId: Int,
        data: Pair<Stardust_LbQueryInitOptions.Type, Boolean>,
        context: EventHandlerContext
    ) {
        // A query for a type that was never initialised fails at once, without a request.
        val initOptions = queryOffsets[data.first]
        if (initOptions == null) {
            logger.warn { "onQuery should call onQueryInit before - ${data.first}" }
            sendCallback(eventId, 0, ResultCode.Fail.ordinal)
            return
        }
        // For example, flag true with firstOffset "abc" sends "1&abc", while flag false with
        // lastOffset still null sends "".
        val offset = if (data.second) {
            initOptions.firstOffset
        } else {
            initOptions.lastOffset
        }
        // The stored offset is sent prefixed with the query direction
        val offsetStr = if (offset.isNullOrEmpty()) {
            ""
        } else {
            (if (data.second) "1&" else "0&") + if (data.second) initOptions.firstOffset else initOptions.lastOffset
        }

        // The network callback hands its outcome here through sendAsync(handlerId, ...), with null
        // meaning failure. On success only the cursor for the requested direction is stored: true
        // keeps the response's firstOffset, false keeps its lastOffset.
        val handlerId =
            context.eventQueue.addReceiver<Triple<String, String, List<Stardust_DataLbQuery>>?> { _, d, _ ->
                if (d == null) {
                    sendCallback(eventId, 0, ResultCode.Fail.ordinal)
                    return@addReceiver
                }
                if (data.second) {
                    initOptions.firstOffset = d.first
                } else {
                    initOptions.lastOffset = d.second
                }
                sendCallback(eventId, 1, ResultCode.Success.ordinal, d.third)
            }
        // The body carries the page size, the count of users before, the type name and the
        // direction-prefixed offset.
        RequestBuilder.postWithRedirect(
            "/proxygo/sdk/leaderboard/query",
            commonClient,
            HttpRequest("POST", ""),
            mapOf(
                "limit" to initOptions.options.size,
                "user_before" to initOptions.options.numOfBeforeUser,
                "type" to initOptions.options.type.name,
                "offset" to offsetStr,
            ),
            4
        ) { error, response, _ ->
            if (error != null) {
                sendAsync(handlerId, null)
                return@postWithRedirect
            }

            // Reports an SdkException tagged with the type and still resolves the receiver with
            // null, so a bad body ends in a Fail callback like a transport error does.
            fun parseFail(message: String) {
                ExceptionReporter.reportException(
                    SdkException(
                        message,
                        data.first.toString(),
                    )
                )
                sendAsync(handlerId, null)
            }

            val content = response!!.jsonBody!!.jsonObjectOrNull("content")
            if (content == null) {
                parseFail("leaderboardQuery content null")
                return@postWithRedirect
            }
            val firstOffset = content.stringOrNull("firstOffset")
            val lastOffset = content.stringOrNull("lastOffset")
            // Both cursors must be non-empty, otherwise the whole page is rejected even when data
            // is present.
            if (firstOffset.isNullOrEmpty() || lastOffset.isNullOrEmpty()) {
                parseFail("leaderboardQuery content[firstOffset/lastOffset] empty")
                return@postWithRedirect
            }
            val contentDataArray = content.jsonArrayOrNull("data")
            if (contentDataArray == null) {
                parseFail("leaderboardQuery content[data] null")
                return@postWithRedirect
            }
            // Non-object elements and rows that parse to null are dropped quietly instead of
            // failing the page.
            val items = contentDataArray.map {
                if (it !is JsonObject) {
                    return@map null
                }
                return@map parse(it)
            }.filterNotNull()
            sendAsync(
                handlerId,
                Triple(
                    firstOffset, lastOffset,
                    items,
                )
            )
        }
    }

    /**
     * Only records the options. No callback is sent, and any cursors from an earlier init are
     * discarded.
     */
    private fun onQueryInit(eventId: Int, data: Stardust_LbQueryInitOptions, context: EventHandlerContext) {
        queryOffsets[data.type] = QueryOffset(data)
    }

    private fun callUserUpdate(
        eventId: Int,
        data: Stardust_LbUserUpdateOptions,
        context: EventHandlerContext
    ) {
        // With autoLogin off the update is reported as Success without contacting the server.
        if (!ServerConfig.appConfig.autoLogin) {
            logger.info { "callUserInfo not support leaderboard" }
            sendCallback(eventId, 1, ResultCode.Success.ordinal)
            return
        }
        // Throws if no user is logged in, before any request is built.
        LoginModule.currentUser!!
        // Only fields the options report as present are sent, under lowercase keys.
        val map = mutableMapOf<String, String>()
        if (data.hasName()) {
            map["displayname"] = data.name!!
        }
        if (data.hasPhoto()) {
            map["photourl"] = data.photo!!
        }
        if (data.hasCountry()) {
            map["country"] = data.country!!
        }
        // An update with no fields counts as Success and makes no request.
        if (map.isEmpty()) {
            logger.info { "callUserInfo data is empty" }
            sendCallback(eventId, 1, ResultCode.Success.ordinal)
            return
        }
        RequestBuilder.postWithRedirect(
            "/proxygo/sdk/leaderboard/user",
            commonClient,
            HttpRequest("POST", ""),
            map,
            4
        ) { error, _, _ ->
            if (error != null) {
                // Any transport error maps to Fail. The response body is not inspected on either
                // path.
                logger.error { "updateUserInfo fail" }
                sendCallback(eventId, 0, ResultCode.Fail.ordinal)
                return@postWithRedirect
            }
            logger.info { "updateUserInfo success" }
            sendCallback(eventId, 1, ResultCode.Success.ordinal)
        }
    }

    /**
     * Unlike the other handlers this sends no callback, so the caller never learns the outcome.
     */
    private fun onScore(eventId: Int, data: Int, context: EventHandlerContext) {
        if (!ServerConfig.appConfig.autoLogin) {
            logger.info { "onScore not support leaderboard" }
            return
        }
        // Scores of zero or below are ignored, the same threshold parse uses when reading rows.
        if (data <= 0) {
            logger.info { "onScore score <= 0 - $data" }
            return
        }
        // A score of 150 with device id "d1" gives "150_^d1", which is sent wrapped in
        // BindEmailData under the score key.
        val scoreString = "${data}_^${ServerConfig.deviceInfo.did}"
        RequestBuilder.postWithRedirect(
            "/proxygo/sdk/leaderboard/user",
            commonClient,
            HttpRequest("POST", ""),
            mapOf(
                "score" to BindEmailData(scoreString)
            ),
            4
        ) { error, _, _ ->
            if (error != null) {
                // Failure is only logged and the score is not retried.
                logger.error { "updateScore fail" }
            }
        }
    }

    /**
     * The module listens to nothing and works only through its handlers.
     */
    override fun observers(): List<EventListener<*>> {
        return emptyList()
    }

}
