/*
 * Body of the check-in POST; Gson's default settings leave null fields out of the JSON.
 */
package com.dalranor.wecare.model.post

data class TimbraturePost(
    val userId: String,
    val type: String,
    val latitude: String,
    val longitude: String,
    val manual: String,
    val barcode: String?,
    val note: String?,
    val onCall: Int?
)
