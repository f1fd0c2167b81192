// Stand-in for the RayNeo glasses' Mercury SDK entry point (the device's own SDK, not served): keeps the application.
package com.priveto.mercury.android.sdk

import android.app.Application

object MercurySDK {
    lateinit var mApplication: Application
        private set

    fun init(application: Application) {
        mApplication = application
    }
}
