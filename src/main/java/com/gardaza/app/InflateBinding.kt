package com.gardaza.app

import com.gardaza.app.databinding.ActivityMainBinding

/**
 * Inflates the main activity's binding as a function object, with no parent view.
 */
internal class InflateBinding : ( android.view.LayoutInflater ) -> com.gardaza.app.databinding.ActivityMainBinding {
    override fun invoke( inflater : android.view.LayoutInflater ) : com.gardaza.app.databinding.ActivityMainBinding
    {
        return ActivityMainBinding.inflate( inflater )
    }
}
