/*
 * Builds ActivityMainBinding from the supplied inflater, so it can be passed wherever a plain
 * inflater-to-binding function is expected.
 */
package com.gardaza.app

import android.view.LayoutInflater
import com.gardaza.app.databinding.ActivityMainBinding

internal class InflateBinding : ( LayoutInflater ) -> ActivityMainBinding {
    override fun invoke( inflater : LayoutInflater ) : ActivityMainBinding
    {
        return ActivityMainBinding.inflate( inflater )
    }
}
