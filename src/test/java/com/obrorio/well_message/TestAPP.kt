package com.obrorio.well_message

import android.provider.Settings

/**
 * Robolectric starts this in place of APP (its Test<Name> rule): a device always has an
 * ANDROID_ID, Robolectric's has none, so it is given one before APP.onCreate reads it.
 */
class TestAPP : APP() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        super.onCreate()
    }
}
