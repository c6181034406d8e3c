/*
 * Fetches the home menu through LupiApi and republishes the result as LiveData: a loading flag,
 * the menu list, flash-message text, and success or error messages. The request runs on the IO
 * scheduler and is observed on the main thread. On success it also stores the user's QR and
 * on-call flags in PreferenceManager, where CheckInFragment reads them to show its QR and
 * availability buttons. HTTP errors are parsed for a server message, and a 403 sends the user to
 * LoginActivity.
 */
package com.dalranor.wecare.ui.main

import android.content.Intent
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.dalranor.wecare.LoginActivity
import com.dalranor.wecare.MyApplication
import com.dalranor.wecare.model.response.HomeMenuResponse
import com.dalranor.wecare.model.response.Menu
import com.dalranor.wecare.model.response.OtpErrorResponse
import com.dalranor.wecare.network.BaseViewModel
import com.dalranor.wecare.network.LupiApi
import com.dalranor.wecare.utility.PreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import retrofit2.HttpException

class HomeViewModel : BaseViewModel() {

    /**
     * Must be injected before getHomeMenu is called; otherwise accessing it throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var lupiApi: LupiApi

    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean> = _loadingVisibility

    private val _successMessage = MutableLiveData<String>()
    val successMessage: LiveData<String> = _successMessage

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage

    private val _menuList = MutableLiveData<List<Menu>>()
    val menuList: LiveData<List<Menu>> = _menuList

    private val _adText = MutableLiveData<String>()
    val adText: LiveData<String> = _adText

    fun getHomeMenu(userId: String, session: String) {
        // The API takes session before userId. Loading goes true on subscribe; doOnTerminate sets
        // it false on completion or error, and onComplete sets it false again.
        lupiApi.getHomeMenu(session, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onStart() }
            .doOnTerminate { onFinish() }
            .subscribeWith(object : DisposableObserver<HomeMenuResponse>() {
                override fun onNext(response: HomeMenuResponse) {
                    onGetMenuSuccess(response)
                }

                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        // Null when the response has no error body.
                        val errorJsonString = e.response()?.errorBody()?.charStream()?.readText()
                        val errorResponse =
                            runCatching { Gson().fromJson(errorJsonString, OtpErrorResponse::class.java) }.getOrNull()
                        // The String argument resolves this call to the view model's
                        // onError(String?), not the observer's onError(Throwable).
                        onError(errorResponse?.message)

                        if (e.code() == 403) {
                            Toast.makeText(
                                MyApplication.context,
                                "Session expired, please login!",
                                Toast.LENGTH_LONG
                            ).show()
                            val intent = Intent(MyApplication.context, LoginActivity::class.java)
                            // NEW_TASK is needed to start an activity from the application
                            // context, and CLEAR_TASK drops the existing activities so Back cannot
                            // return to them.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            MyApplication.context.startActivity(intent)
                        }
                    } else {
                        // Any failure that is not an HTTP error, such as a network exception, gets
                        // this generic message.
                        onError("Impossibile elaborare la tua richiesta, riprova!")
                    }
                }

                override fun onComplete() {
                    _loadingVisibility.postValue(false)
                }
            })
    }

    private fun onFinish() {
        _loadingVisibility.postValue(false)
    }

    private fun onStart() {
        _loadingVisibility.postValue(true)
    }

    private fun onError(message: String?) {
        // Null or empty becomes "", so observers always receive a non-null String.
        _errorMessage.postValue(if (message.isNullOrEmpty()) "" else message)
    }

    private fun onGetMenuSuccess(response: HomeMenuResponse) {
        _successMessage.postValue(response.message)
        _menuList.postValue(response.menu)
        _adText.postValue(response.flashMessages)

        // A flag is saved only when present, so a response without it keeps the previously stored
        // value.
        response.user.qrcodeActive?.let {
            PreferenceManager.getInstance().saveInt("qr_code", it)
        }
        response.user.onCall?.let {
            PreferenceManager.getInstance().saveInt("show_availability_btn", it)
        }
    }
}
