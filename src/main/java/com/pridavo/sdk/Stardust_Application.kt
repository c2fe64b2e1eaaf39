/*
 * Application subclass whose companion hooks doOnCreate and doOnTerminate do nothing.
 */
package com.pridavo.sdk

import android.app.Application

class Stardust_Application : Application() {
    companion object {
        fun doOnCreate(app: Application) {}
        fun doOnTerminate(app: Application) {}
    }
}
