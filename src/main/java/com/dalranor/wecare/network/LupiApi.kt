/*
 * Declares the three REST calls as Retrofit methods that return RxJava Observables. Login is
 * form-encoded. The home menu is a GET with the session in a header and the user id as a query
 * parameter. Check-in is a POST with a JSON body.
 */
package com.dalranor.wecare.network

import com.dalranor.wecare.model.post.TimbraturePost
import com.dalranor.wecare.model.response.HomeMenuResponse
import com.dalranor.wecare.model.response.LoginResponse
import com.dalranor.wecare.model.response.OtpErrorResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface LupiApi {
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("username") username: String, @Field("password") password: String): Observable<LoginResponse>

    @GET("home_menu")
    fun getHomeMenu(@Header("session") session: String, @Query("user_id") userId: String): Observable<HomeMenuResponse>

    @POST("timbrature")
    fun doCheckIn(@Body post: TimbraturePost): Observable<OtpErrorResponse>
}
