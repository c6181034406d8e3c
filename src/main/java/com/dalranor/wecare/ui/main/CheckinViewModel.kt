/*
 * Sends a check-in through BaseViewModel.send. It drives a loading flag and posts either the
 * server's error text or the reply's message as success text.
 */
package com.dalranor.wecare.ui.main

import androidx.lifecycle.MutableLiveData

import com.dalranor.wecare.model.post.TimbraturePost
import com.dalranor.wecare.network.BaseViewModel
import com.dalranor.wecare.network.LupiApi

import javax.inject.Inject

class CheckinViewModel : BaseViewModel() {

    @Inject
    lateinit var lupiApi: LupiApi

    val loadingVisibility = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
    val successMessage = MutableLiveData<String>()

    fun doCheckIn(post: TimbraturePost) = send(lupiApi.doCheckIn(post), errorMessage, loadingVisibility) {
        // A reply without a message posts an empty string, which still notifies observers.
        successMessage.value = it.message.orEmpty()
    }
}
