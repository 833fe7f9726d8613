package com.obrorio.well_message.ui

import g.d.a.b.c_2

/**
 * Error listener passed to JCameraView whose callbacks both do nothing.
 */
class CameraErrorListener : c_2 {
    override fun a() {
    }

    override fun onError() {
        //相机出错
    }
}
