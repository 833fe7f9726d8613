/*
 * Base activity that adds itself to ActivityStack on creation and removes itself on destruction,
 * so the stack holds every live subclass instance that APP's black-screen handler exits through.
 */
package com.obrorio.well_message.base

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.util.ActivityStack

open class BaseActivity : AppCompatActivity(){
    companion object {
        fun isContextValid(context: Context): Boolean {
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.instance.push(this);
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.instance.removeActivity(this);
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }



}
