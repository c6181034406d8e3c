/*
 * Reads and writes ints and strings in one private SharedPreferences file, fetched through
 * MyApplication.context on each access. Saves apply asynchronously; a missing int reads as 0 and a
 * missing string as null.
 */
package com.dalranor.wecare.utility

import android.content.Context

import com.dalranor.wecare.MyApplication

object PreferenceManager {

    private val preferences get() = MyApplication.context.getSharedPreferences("wecare", Context.MODE_PRIVATE)

    fun getInstance() = this

    fun saveInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getInt(key: String) = preferences.getInt(key, 0)

    fun saveString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getString(key: String) = preferences.getString(key, null)
}
