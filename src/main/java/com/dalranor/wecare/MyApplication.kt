/*
 * Exposes the application as a static Context set in onCreate; being lateinit, reading it earlier
 * throws.
 */
package com.dalranor.wecare

import android.app.Application
import android.content.Context

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: Context
    }
}
