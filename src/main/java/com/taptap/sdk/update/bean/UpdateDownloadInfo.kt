/*
 * Carries an update's version name and download URLs as serializable JSON data.
 */
package com.taptap.sdk.update.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys take the defaults shown, so versionName becomes a dash.
 */
@Serializable
public data class UpdateDownloadInfo(
    @SerialName("version_name")
    val versionName: String = "-",
    var url: String = "",
    @SerialName("url_tpl")
    var urlTpl: String = ""
)
