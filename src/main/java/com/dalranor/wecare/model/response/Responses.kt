/*
 * Gson fills these from the API's JSON, so a non-null field can still hold null when a reply omits
 * it.
 */
package com.dalranor.wecare.model.response

data class HomeMenuResponse(val message: String?, val menu: List<Menu>, val flashMessages: String?, val user: User) {
    data class User(val qrcodeActive: Int?, val onCall: Int?)
}

data class Menu(val name: String)

data class OtpErrorResponse(val message: String?)

data class LoginResponse(val userId: String, val session: String)
