/*
 * Decodes the update beans with kotlinx.serialization's default Json and compares them with
 * data-class equality. Missing keys take the defaults, "-" for the version name and empty strings
 * otherwise.
 */
package com.taptap.sdk.update.bean;

import static org.junit.Assert.assertEquals;

import kotlinx.serialization.json.Json;
import org.junit.Test;

/** Job 14: the update beans decode from JSON, missing keys taking the defaults. */
public class UpdateBeansTest {
    @Test
    public void downloadInfoDecodesSnakeCaseKeysAndDefaults() {
        UpdateDownloadInfo info = Json.Default.decodeFromString(UpdateDownloadInfo.Companion.serializer(),
                "{\"version_name\":\"1.2.0\",\"url\":\"https://d.example/a.apk\",\"url_tpl\":\"https://d.example/{v}\"}");
        assertEquals(new UpdateDownloadInfo("1.2.0", "https://d.example/a.apk", "https://d.example/{v}"), info);
        // An empty object decodes to the version name "-" and empty URLs.
        assertEquals(new UpdateDownloadInfo("-", "", ""),
                Json.Default.decodeFromString(UpdateDownloadInfo.Companion.serializer(), "{}"));
    }

    @Test
    public void funcLinkDecodesTextAndUrlAndDefaults() {
        assertEquals(new UpdateFuncLink("更新说明", "https://d.example/notes"),
                Json.Default.decodeFromString(UpdateFuncLink.Companion.serializer(),
                        "{\"text\":\"更新说明\",\"url\":\"https://d.example/notes\"}"));
        // With both keys missing, text and URL default to empty strings.
        assertEquals(new UpdateFuncLink("", ""),
                Json.Default.decodeFromString(UpdateFuncLink.Companion.serializer(), "{}"));
    }
}
