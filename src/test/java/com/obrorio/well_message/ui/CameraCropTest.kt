/*
 * Runs the avatar photo path through three screens. FileHandler.openCamera, started from
 * MainActivity, opens CameraActivity. That screen's result, handed back to MainActivity, makes it
 * start CropActivity. The crop's result, handed back in turn, produces the callback's JSON answer.
 * Each result has to be delivered by hand with receiveResult, in that order, before the next
 * started screen can be read.
 */
package com.obrorio.well_message.ui

import android.Manifest
import android.content.ComponentName
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Looper
import android.view.View
import app.util.AppConfig
import app.util.FileHandler
import app.util.UserProfileHolder
import com.cjt2325.cameralibrary.JCameraView
import com.google.gson.JsonParser
import com.obrorio.well_message.R
import com.obrorio.well_message.bean.UserProfile
import com.obrorio.well_message.im.service.XMPPService
import com.theartofdev.edmodo.cropper.CropImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics gives real bitmaps, so the saved crop decodes with a real width and height.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraCropTest {
    @Test
    fun avatarPhotoIsCroppedAndAnswersThePage() {
        val app = RuntimeEnvironment.getApplication()
        // Camera permission is granted up front so the camera screen can start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The page's service binding is not part of this job.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, XMPPService::class.java))
        AppConfig.host = "127.0.0.1" // the update check the page makes at start
        // user_id 7 is the value the bean in the answer must carry.
        UserProfileHolder.userProfile = UserProfile(username = "alice", user_id = 7)
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        var answer: String? = null
        // The answer arrives in this callback as one JSON string.
        FileHandler(main).openCamera("avatar") { answer = it }

        val toCamera = shadowOf(main).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraActivity::class.java, toCamera.intent).setup().get()
        // capture() must return true before its result is passed back to MainActivity.
        assertTrue(camera.findViewById<JCameraView>(R.id.jCameraView).capture())
        shadowOf(main).receiveResult(toCamera.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)

        val toCrop = shadowOf(main).nextStartedActivityForResult
        // For the avatar usage, the screen started after the camera is the crop screen.
        assertEquals(CropActivity::class.java.name, toCrop.intent.component!!.className)
        val crop = Robolectric.buildActivity(CropActivity::class.java, toCrop.intent).setup().get()
        // The crop rectangle is 20 by 20, so the saved image must come out square, which the last
        // assertion checks.
        crop.findViewById<CropImageView>(R.id.cropImageView).setCropRect(Rect(0, 0, 20, 20))
        crop.findViewById<View>(R.id.saveBtn).performClick()
        shadowOf(main).receiveResult(toCrop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // Runs the work left posted on the main looper so the answer is in place before it is
        // parsed.
        shadowOf(Looper.getMainLooper()).idle()

        val bean = JsonParser.parseString(answer).asJsonObject.getAsJsonArray("Data")[0].asJsonObject
        assertEquals("avatar", bean["usage"].asString)
        assertEquals(7, bean["user_id"].asInt)
        val cropped = BitmapFactory.decodeFile(bean["path"].asString)
        assertEquals(cropped.width, cropped.height)
    }
}
