/*
 * Builds one Retrofit client for LupiApi, using Gson and RxJava 2 adapters and a base URL taken
 * from string resources. Every subclass gets two things from it. Its public Inject fields are
 * filled with that client by reflection. It also gets send, which runs a call off the main thread
 * and routes the result, the error text and the loading state into LiveData.
 */
package com.dalranor.wecare.network

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.dalranor.wecare.MyApplication
import com.dalranor.wecare.R
import com.dalranor.wecare.model.response.OtpErrorResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The client is created on first use, which needs MyApplication.context to be set already.
 */
private val lupiApi by lazy {
    Retrofit.Builder()
        .baseUrl(MyApplication.context.getString(R.string.base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(LupiApi::class.java)
}

// Fills the subclasses' @Inject fields.
abstract class BaseViewModel : ViewModel() {

    init {
        // Only public fields are found, and each annotated one is given the client whatever its
        // declared type; a field of another type would make set throw.
        javaClass.fields.filter { it.isAnnotationPresent(Inject::class.java) }.forEach { it.set(this, lupiApi) }
    }

    // Runs a call as HomeViewModel does.
    protected fun <T> send(call: Observable<T>, error: MutableLiveData<String>, loading: MutableLiveData<Boolean>?, onSuccess: (T) -> Unit) {
        // Network work runs on the IO scheduler and results are delivered on the main thread.
        // Loading becomes true on subscribe and false after either success or error.
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loading?.postValue(true) }
            .doOnTerminate { loading?.postValue(false) }
            .subscribe(onSuccess) { e ->
                error.postValue(if (e is HttpException) {
                    // An HTTP error's body is parsed for its message, and an unreadable body or a
                    // missing message gives an empty string. Example: a 401 with the body
                    // {"message":"x"} posts x. Any other failure posts the fixed retry text.
                    runCatching { Gson().fromJson(e.response()?.errorBody()?.charStream(), OtpErrorResponse::class.java).message }.getOrNull().orEmpty()
                } else {
                    "Impossibile elaborare la tua richiesta, riprova!"
                })
            }
    }
}
