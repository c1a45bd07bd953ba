package com.elriria.trial.identityseventhday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 8 and 9: TapTap login and cloud save. */
public class LoginCloudSaveTest extends AppTestBase {
    /**
     * Names of the window functions the replies call; replies() matches scripts by these prefixes.
     */
    private static final String LOGIN = "__tapTapLoginResolve";
    private static final String CLOUD = "__tapTapCloudSaveResolve";

    @Test
    public void loginSignsInThroughTheClientUntilLogout() throws Exception {
        launchAgreed();
        installTapTapClient();
        Object login = bridge("TapTapLoginBridge");
        // Logging out first removes any account left signed in by an earlier test in the same run.
        call(login, "logout");
        JSONObject before = json(call(login, "getCurrentAccount"));
        assertTrue(before.getBoolean("available"));
        assertFalse(before.getBoolean("loggedIn"));

        // Scopes arrive as JSON array text and are handed to the client as a string-array extra,
        // whose second entry is checked below.
        call(login, "login", "l1", "[\"public_profile\",\"user_friends\"]");
        JSONObject reply = awaitReply(LOGIN, "l1");
        assertTrue(reply.getBoolean("ok"));
        assertTrue(reply.getBoolean("hasAccessToken"));
        Intent handedOver = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.taptap.sdk.action", handedOver.getAction());
        assertEquals("user_friends", handedOver.getStringArrayExtra("scopes")[1]);

        JSONObject current = json(call(login, "getCurrentAccount"));
        assertTrue(current.getBoolean("loggedIn"));
        assertEquals(reply.getString("openId"), current.getString("openId"));
        // The open id is built from the configured client id followed by a colon.
        assertTrue(current.getString("openId").startsWith("placeholder-client-id:"));

        call(login, "logout");
        assertFalse(json(call(login, "getCurrentAccount")).getBoolean("loggedIn"));
    }

    @Test
    public void loginWithoutTheClientIsRefusedAndBlankRequestsGetNoReply() throws Exception {
        launchAgreed();
        Object login = bridge("TapTapLoginBridge");
        // No client is installed here, so the SDK still reports itself available but login fails
        // with a message naming the client, and no activity is started.
        call(login, "login", "l2", "[]");
        JSONObject reply = awaitReply(LOGIN, "l2");
        assertFalse(reply.getBoolean("ok"));
        assertTrue(reply.getBoolean("available"));
        assertTrue(reply.getString("error").contains("TapTap 客户端"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        installTapTapClient();
        RecordingWebView.scripts.clear();
        // A blank request id has nothing to resolve against, so no script is evaluated at all.
        call(login, "login", " ", "[]");
        idle();
        assertTrue(RecordingWebView.scripts.isEmpty());
    }

    @Test
    public void cloudSaveKeepsOneArchiveWithTheLatestUploadUntilCleared() throws Exception {
        launchAgreed();
        Object cloud = bridge("TapTapCloudSaveBridge");
        // Clearing first makes c1 create a new archive rather than update one kept from an earlier
        // test.
        call(cloud, "clearCloudSave", "c0");
        assertTrue(awaitReply(CLOUD, "c0").getBoolean("ok"));

        call(cloud, "uploadSave", "c1", "{\"day\":3}", "第三天", "x");
        JSONObject created = awaitReply(CLOUD, "c1");
        assertEquals("onArchiveCreated", created.getString("code"));
        assertEquals("第三天", created.getJSONObject("data").getString("summary"));
        // A blank summary and a null extra fall back to the default name and summary, and the
        // unchanged uuid shows the one archive was updated in place.
        call(cloud, "uploadSave", "c2", "{\"day\":5}", " ", null);
        JSONObject updated = awaitReply(CLOUD, "c2");
        assertEquals("onArchiveUpdated", updated.getString("code"));
        assertEquals(created.getJSONObject("data").getString("uuid"), updated.getJSONObject("data").getString("uuid"));
        assertEquals("identity_seventh_day_trial", updated.getJSONObject("data").getString("name"));
        assertEquals("第七天试玩存档", updated.getJSONObject("data").getString("summary"));

        call(cloud, "downloadLatest", "c3");
        JSONObject downloaded = awaitReply(CLOUD, "c3");
        assertEquals("cloud_downloaded", downloaded.getString("code"));
        // The download returns the payload of the latest upload, c2, not c1.
        assertEquals("{\"day\":5}", downloaded.getJSONObject("data").getString("payload"));

        call(cloud, "clearCloudSave", "c4");
        assertEquals("onArchiveDeleted", awaitReply(CLOUD, "c4").getString("code"));
        // Once the archive is deleted, a download fails with cloud_empty.
        call(cloud, "downloadLatest", "c5");
        JSONObject empty = awaitReply(CLOUD, "c5");
        assertFalse(empty.getBoolean("ok"));
        assertEquals("cloud_empty", empty.getString("code"));
    }
}
