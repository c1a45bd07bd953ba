/*
 * Drives the achievement, social, compliance and update bridges through the calls the page makes,
 * reading replies from each bridge's window resolver by request id. Share, review and update hand
 * an intent to the TapTap client when installTapTapClient has registered one and answer with a
 * refusal otherwise. The update tests count checks through the static counter on TapTapUpdate,
 * which keeps its value across tests, so each reads a baseline first. Blank request ids get no
 * reply, and blank achievement or user ids are refused with an error code.
 */
package com.elriria.trial.identityseventhday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.taptap.sdk.update.TapTapUpdate;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 10 to 13: achievements, share and review, anti-addiction, update. */
public class TapTapServicesTest extends AppTestBase {
    private static final String ACHIEVEMENT = "__tapTapAchievementResolve";
    private static final String SOCIAL = "__tapTapSocialResolve";
    private static final String COMPLIANCE = "__tapTapComplianceResolve";
    private static final String UPDATE = "__tapTapUpdateResolve";

    @Test
    public void achievementsUnlockAndCountIncrements() throws Exception {
        launchAgreed();
        Object achievements = bridge("TapTapAchievementBridge");
        // The id is trimmed before unlocking, as the echoed achievementId shows.
        call(achievements, "unlock", "a1", " day_seven ");
        JSONObject unlocked = awaitReply(ACHIEVEMENT, "a1");
        assertEquals(70001, unlocked.getInt("code"));
        assertEquals("day_seven", unlocked.getJSONObject("result").getString("achievementId"));

        // Unlock replies with code 70001 and increment with 70002.
        call(achievements, "increment", "a2", "rain_steps", 2);
        JSONObject first = awaitReply(ACHIEVEMENT, "a2");
        assertEquals(70002, first.getInt("code"));
        assertEquals("成就进度已更新", first.getString("message"));
        // A step count of 0 still advances progress by one: if the first call left n steps, this
        // one leaves n + 1.
        call(achievements, "increment", "a3", "rain_steps", 0);
        // The current count is read rather than assumed because progress persists across tests in
        // the run.
        int steps = first.getJSONObject("result").getInt("currentSteps");
        assertEquals(steps + 1, awaitReply(ACHIEVEMENT, "a3").getJSONObject("result").getInt("currentSteps"));

        assertTrue(json(call(achievements, "showAchievements")).getBoolean("ok"));
    }

    @Test
    public void achievementWithoutIdIsRejectedAndBlankRequestGetsNoReply() throws Exception {
        launchAgreed();
        Object achievements = bridge("TapTapAchievementBridge");
        // A blank achievement id is refused with code 80020 instead of reaching the SDK.
        call(achievements, "unlock", "a4", "  ");
        JSONObject rejected = awaitReply(ACHIEVEMENT, "a4");
        assertFalse(rejected.getBoolean("ok"));
        assertEquals(80020, rejected.getInt("code"));
        assertEquals("缺少 TapTap 成就 ID", rejected.getString("message"));

        RecordingWebView.scripts.clear();
        // An empty request id gets no reply script at all.
        call(achievements, "increment", "", "rain_steps", 1);
        idle();
        assertTrue(RecordingWebView.scripts.isEmpty());
    }

    @Test
    public void shareAndReviewHandOverToTheClient() throws Exception {
        launchAgreed();
        Object social = bridge("TapTapSocialBridge");
        // Without a client, share answers -1 with a message and openReview returns not ok.
        call(social, "share", "s1", "{}");
        JSONObject refused = awaitReply(SOCIAL, "s1");
        assertEquals(-1, refused.getInt("resultCode"));
        assertEquals("未安装 TapTap 客户端", refused.getString("message"));
        assertFalse(json(call(social, "openReview")).getBoolean("ok"));

        installTapTapClient();
        // The options omit contents, so the default text is sent; the empty image path is dropped,
        // leaving one footer image.
        call(social, "share", "s2", "{\"title\":\"第七天\",\"hashtag\":\"42\",\"imagePaths\":[\"/sdcard/a.png\",\"\"]}");
        JSONObject shared = awaitReply(SOCIAL, "s2");
        assertTrue(shared.getBoolean("ok"));
        assertEquals(0, shared.getInt("resultCode"));
        Intent handedOver = shadowOf(activity).getNextStartedActivity();
        assertEquals("第七天", handedOver.getStringExtra("title"));
        assertEquals("我在第七天之前，推开了一场关于身份的雨。", handedOver.getStringExtra("contents"));
        assertEquals("42", handedOver.getStringExtra("hashtagIds"));
        assertEquals(1, handedOver.getParcelableArrayListExtra("footerImageUrls").size());

        assertTrue(json(call(social, "openReview")).getBoolean("ok"));
        // The review intent is started from the application rather than the activity, so it is
        // read from the application's shadow.
        assertEquals("placeholder-client-id", shadowOf(activity.getApplication()).getNextStartedActivity().getStringExtra("review"));
    }

    @Test
    public void shareWithMalformedOptionsAnswersMinus99() throws Exception {
        launchAgreed();
        // Options that are not valid JSON are answered with result code -99.
        call(bridge("TapTapSocialBridge"), "share", "s3", "{not json");
        JSONObject reply = awaitReply(SOCIAL, "s3");
        assertFalse(reply.getBoolean("ok"));
        assertEquals(-99, reply.getInt("resultCode"));
    }

    @Test
    public void complianceStartsUpAndExits() throws Exception {
        launchAgreed();
        Object compliance = bridge("TapTapComplianceBridge");
        call(compliance, "startup", "p1", " player-7 ");
        JSONObject admitted = awaitReply(COMPLIANCE, "p1");
        assertTrue(admitted.getBoolean("ok"));
        assertEquals(500, admitted.getInt("code"));
        assertEquals("player-7", admitted.getString("extra"));
        assertEquals(18, admitted.getInt("ageRange"));

        // Exit sends no further reply for p1 and resets the age range to -1.
        call(compliance, "exit");
        idle();
        assertEquals(1, replies(COMPLIANCE, "p1").size());
        assertEquals(-1, json(call(compliance, "getStatus")).getInt("ageRange"));

        // An empty user id is refused with code 0 and ok false.
        call(compliance, "startup", "p2", "");
        JSONObject missingUser = awaitReply(COMPLIANCE, "p2");
        assertFalse(missingUser.getBoolean("ok"));
        assertEquals(0, missingUser.getInt("code"));
    }

    @Test
    public void updateGameCancelsWithoutClientAndHandsOverWithOne() throws Exception {
        launchAgreed();
        Object update = bridge("TapTapUpdateBridge");
        // Without a client, one request id receives two replies, cancelled and then not cancelled;
        // replies() returns both, while awaitReply would see only the last.
        call(update, "updateGame", "u1");
        idle();
        List<JSONObject> withoutClient = replies(UPDATE, "u1");
        assertEquals(2, withoutClient.size());
        assertTrue(withoutClient.get(0).getBoolean("cancelled"));
        assertFalse(withoutClient.get(1).getBoolean("cancelled"));

        installTapTapClient();
        call(update, "updateGame", "u2");
        idle();
        assertEquals(1, replies(UPDATE, "u2").size());
        assertTrue(replies(UPDATE, "u2").get(0).getBoolean("ok"));
        assertEquals("placeholder-client-id", shadowOf(activity).getNextStartedActivity().getStringExtra("update"));
        // Exactly one intent was started for the update.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkForceUpdateRunsTheCheckOnTheMainThread() throws Exception {
        launchAgreed();
        // Waiting 600 ms first lets the launch check scheduled after consent run, so the baseline
        // below excludes it.
        idleFor(600);
        int checks = TapTapUpdate.getCheckCount();
        // The call returns ok at once but posts the check to the main looper, so the count changes
        // only after idle.
        assertTrue(json(call(bridge("TapTapUpdateBridge"), "checkForceUpdate")).getBoolean("ok"));
        assertEquals(checks, TapTapUpdate.getCheckCount());
        idle();
        assertEquals(checks + 1, TapTapUpdate.getCheckCount());
    }

    @Test
    public void launchChecksForUpdateOnceAfterConsentOnly() throws Exception {
        // The baseline is read before launch because the counter keeps earlier tests' checks.
        int checks = TapTapUpdate.getCheckCount();
        launch();
        idleFor(600);
        // Before consent no check runs, even after 600 ms.
        assertEquals(checks, TapTapUpdate.getCheckCount());

        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(checks, TapTapUpdate.getCheckCount());
        // The launch check is delayed after consent: it has not run right after the click, but has
        // run within 600 ms.
        idleFor(600);
        assertEquals(checks + 1, TapTapUpdate.getCheckCount());
        assertTrue(json(call(bridge("TapTapUpdateBridge"), "getStatus")).getBoolean("launchCheckStarted"));
    }
}
