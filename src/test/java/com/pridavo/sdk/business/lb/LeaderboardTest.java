/*
 * Drives the leaderboard through the game plugin's string calls and checks the JSON answers
 * against the test server's request log. ready() builds one shared app for the class. It keeps the
 * answer to a query made before any lbQueryInit, posts 120 as a guest, logs out and posts 300
 * after a Facebook custom login. Every test therefore sees the same two scores, with the second
 * user current. call() relies on the host to fill the %d in each format with a callback index.
 */
package com.pridavo.sdk.business.lb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The leaderboard of a Cocos2d-x game (Stardust_CocosPlugin): scores, profile, ranked pages. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    /**
     * Set once by ready() and reused by every test, so scores and profile changes made by one test
     * remain for the next.
     */
    private static AppHost host;
    /**
     * Kept for the test that checks that a page query before any lbQueryInit answers a failure.
     */
    private static String queryBeforeInit;

    /** Two users with scores 120 (a guest) and 300 (a Facebook user, logged in now). */
    static AppHost ready() {
        if (host == null) {
            host = AppHost.get(true);
            host.call("plugin:init|{\"appv\":\"1.0.0\"}|1");
            call("plugin:login|%d");
            // Made before any lbQueryInit on purpose, so the answer shows what a query without
            // init returns.
            queryBeforeInit = call("plugin:lbGlobalQuery|0|%d");
            host.call("plugin:lbScore|120");
            // Logging out without deleting leaves the 120 score on the guest account, so the board
            // holds two users.
            host.call("plugin:logout|false|");
            call("plugin:customLogin|fb|%d");
            host.call("plugin:lbScore|300");
            // Gives both score uploads time to reach the server before any test queries.
            host.settle(1000);
        }
        return host;
    }

    /** Makes the call with a fresh callback index and returns the [ret,msg,data] the game gets. */
    static String call(String format) {
        return host.answer(format);
    }

    @Test
    public void scoresOfTwoUsersComeBackRankedWithTheCallerMarked() {
        ready();
        host.call("plugin:lbQueryInit|{\"type\":\"global\",\"size\":10}");
        String page = call("plugin:lbGlobalQuery|0|%d");
        assertTrue(page, page.startsWith("[1,\"Success\",[{"));
        // indexOf gives -1 for a missing score, so first > 0 and second > first require both
        // scores with 300 ranked above 120.
        int first = page.indexOf("\"score\":300"), second = page.indexOf("\"score\":120");
        assertTrue(page, first > 0 && second > first);
        // [^}]* keeps each match inside one entry object, so current:true must sit in the 300
        // entry and current:false in the 120 one.
        assertTrue(page, page.matches(".*\"score\":300,[^}]*\"current\":true.*\"score\":120,[^}]*\"current\":false.*"));
    }

    @Test
    public void queryNeedsInitNonPositiveScoresStayLocalAndPagesFollowTheOffsets() {
        ready();
        assertEquals("[0,\"Failed\",null]", queryBeforeInit);
        // Request count before the non-positive scores; it must be unchanged afterwards, showing 0
        // and -5 never reach the server.
        int sent = host.server.requests("/proxygo/sdk/leaderboard/user").size();
        host.call("plugin:lbScore|0");
        host.call("plugin:lbScore|-5");
        assertEquals(sent, host.server.requests("/proxygo/sdk/leaderboard/user").size());
        // Page size 1, so each query below returns a single entry.
        host.call("plugin:lbQueryInit|{\"type\":\"global\",\"size\":1}");
        assertTrue(call("plugin:lbGlobalQuery|0|%d").contains("\"score\":300"));
        // A second query after the same init returns the next page, which holds only the 120
        // entry.
        String next = call("plugin:lbGlobalQuery|0|%d");
        assertTrue(next, next.contains("\"score\":120") && !next.contains("\"score\":300"));
        // The latest query request must carry the offset string the client built from the first
        // page.
        assertEquals("0&1", host.server.requests("/proxygo/sdk/leaderboard/query").get(host.server.requests("/proxygo/sdk/leaderboard/query").size() - 1).params.get("offset"));
        // a new init starts over from the top
        host.call("plugin:lbQueryInit|{\"type\":\"global\",\"size\":1}");
        assertTrue(call("plugin:lbGlobalQuery|0|%d").contains("\"score\":300"));
    }

    @Test
    public void profileUpdateIsShownInTheBoard() {
        ready();
        // The update answers success with no data, and the last user request carries a
        // displayname.
        assertEquals("[1,\"Success\",null]", call("plugin:lbUserUpdate|{\"name\":\"Ann\",\"country\":\"FR\"}|%d"));
        assertNotNull(host.server.requests("/proxygo/sdk/leaderboard/user").get(host.server.requests("/proxygo/sdk/leaderboard/user").size() - 1).params.get("displayname"));
        host.call("plugin:lbQueryInit|{\"type\":\"global\",\"size\":10}");
        String page = call("plugin:lbGlobalQuery|0|%d");
        // The caller's entry shows the new name and country next to score 300 and is still marked
        // current.
        assertTrue(page, page.matches(".*\"displayName\":\"Ann\",[^}]*\"score\":300,\"country\":\"FR\",\"current\":true.*"));
    }
}
