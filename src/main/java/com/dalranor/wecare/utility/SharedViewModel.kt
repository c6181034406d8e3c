/*
 * Passes one-shot results between screens; getContentIfNotHandled gives the content once and null
 * afterwards.
 */
package com.dalranor.wecare.utility

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SharedViewModel : ViewModel() {
    val data = MutableLiveData<Event<String>>()
}

class Event<out T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}
