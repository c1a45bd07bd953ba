/*
 * Drives the rewarded-ad bridge, whose replies go to the window resolver named below with the
 * request id. The bridge handles one request at a time: a second request while one is running is
 * answered with a busy error, and a failed load frees it for the next request.
 */
package com.elriria.trial.identityseventhday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Job 7: rewarded ads. */
public class RewardedAdTest extends AppTestBase {
    private static final String REWARD = "__rewardedAdResolve";

    @Test
    public void shownAdResolvesTheRequestAsRewarded() throws Exception {
        launchAgreed();
        Object ads = bridge("TapTapRewardedAdBridge");
        JSONObject status = json(call(ads, "getStatus"));
        assertTrue(status.getBoolean("available"));
        assertTrue(status.getBoolean("rewardSpaceIdConfigured"));

        // An empty options string is accepted and the ad is shown with the bridge's defaults.
        call(ads, "showRewardedAd", "r1", "");
        JSONObject reply = awaitReply(REWARD, "r1");
        assertTrue(reply.getBoolean("ok"));
        assertTrue(reply.getBoolean("rewarded"));
        assertFalse(reply.has("error"));
        // After a successful ad, the status reports its error as an empty string.
        assertEquals("", json(call(ads, "getStatus")).getString("error"));
    }

    @Test
    public void secondRequestWhileBusyIsRejectedAndBlankIdGetsNoReply() throws Exception {
        launchAgreed();
        Object ads = bridge("TapTapRewardedAdBridge");
        RecordingWebView.scripts.clear();
        // r2 and r3 are both sent before the looper runs, so r3 arrives while r2 is still busy;
        // the blank id gets no reply, leaving two scripts in all.
        call(ads, "showRewardedAd", "r2", "{}");
        call(ads, "showRewardedAd", "r3", "{}");
        call(ads, "showRewardedAd", " ", "{}");
        idle();
        assertTrue(replies(REWARD, "r2").get(0).getBoolean("rewarded"));
        List<JSONObject> busy = replies(REWARD, "r3");
        assertEquals(1, busy.size());
        assertEquals("激励广告正在处理中", busy.get(0).getString("error"));
        assertEquals(2, RecordingWebView.scripts.size());
    }

    @Test
    public void loadErrorResolvesWithTheSdkMessageAndFreesTheBridge() throws Exception {
        launchAgreed();
        Object ads = bridge("TapTapRewardedAdBridge");
        // The non-numeric space id becomes 0, which the SDK rejects, and its message is passed
        // through as the error.
        call(ads, "showRewardedAd", "r4", "{\"spaceId\":\"not-a-number\"}");
        JSONObject failed = awaitReply(REWARD, "r4");
        assertFalse(failed.getBoolean("rewarded"));
        assertEquals("invalid space id 0", failed.getString("error"));

        // Given a numeric ad unit id, the request succeeds despite the bad space id, and the
        // earlier failure did not leave the bridge busy.
        call(ads, "showRewardedAd", "r5", "{\"adUnitId\":\"7\",\"spaceId\":\"not-a-number\"}");
        assertTrue(awaitReply(REWARD, "r5").getBoolean("rewarded"));
    }
}
