/*
 * Signs a user in. On a button click the activity reads both fields and hands them to
 * LoginViewModel, which sends the login call through BaseViewModel.send. On success it stores the
 * returned user id and session in PreferenceManager and then sets loggedIn. The activity answers
 * loggedIn by starting MainActivity and finishing itself, and shows any error text as a Toast.
 */
package com.dalranor.wecare

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider

import com.dalranor.wecare.network.BaseViewModel
import com.dalranor.wecare.network.LupiApi
import com.dalranor.wecare.utility.PreferenceManager

import javax.inject.Inject

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        loginViewModel.errorMessage.observe(this, { Toast.makeText(this, it, Toast.LENGTH_LONG).show() })
        loginViewModel.loggedIn.observe(this, {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        })
        findViewById<View>(R.id.btn_login).setOnClickListener {
            // Reads a field's current text, so both values are the ones on screen at click time.
            val text = { id: Int -> findViewById<TextView>(id).text.toString() }
            loginViewModel.login(text(R.id.et_username), text(R.id.et_password))
        }
    }
}

class LoginViewModel : BaseViewModel() {

    /**
     * This is set during BaseViewModel's init, before this class's own initializers run. It must
     * stay lateinit with no initializer, or that initializer would run afterwards and overwrite
     * the injected client.
     */
    @Inject
    lateinit var lupiApi: LupiApi

    val errorMessage = MutableLiveData<String>()
    val loggedIn = MutableLiveData<Unit>()

    /**
     * No loading LiveData is passed, and failures go to errorMessage. onSuccess runs on the main
     * thread, which is why loggedIn.value can be set directly.
     */
    fun login(username: String, password: String) = send(lupiApi.login(username, password), errorMessage, null) {
        PreferenceManager.saveString("user_id", it.userId)
        PreferenceManager.saveString("session", it.session)
        // Unit carries no data; the change alone triggers the observer.
        loggedIn.value = Unit
    }
}
