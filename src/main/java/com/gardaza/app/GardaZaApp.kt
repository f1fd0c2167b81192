package com.gardaza.app

import android.app.Application

import com.priveto.mercury.android.sdk.MercurySDK

class GardaZaApp : Application() {
    /**
     * Application.onCreate runs before any activity or receiver starts, so the SDK is ready first.
     */
    override fun onCreate() {
        super.onCreate()
        // Initialise the Mercury SDK before any device API is used.
        MercurySDK.init(this)
    }
}
