/*
 * Pairs a feature's display text with its link, each empty when the JSON key is missing.
 */
package com.taptap.sdk.update.bean

import kotlinx.serialization.Serializable

@Serializable
public data class UpdateFuncLink(
    /** 功能名称  */
    val text: String = "",
    /** 功能地址  */
    val url: String = ""
)
