// Stand-in for the JCamera view (com.cjt2325.cameralibrary.JCameraView, the CJT2325 CameraView fork).
// The camera is a device this host doesn't have: the view is an empty black frame that keeps the
// settings the app makes. Tests press the shutter with capture() (delivers a solid bitmap the size of the
// view) and finish a recording with recordVideo() (delivers a new, empty file under the save path).
package com.cjt2325.cameralibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import g.d.a.a.f_2;
import g.d.a.b.b;
import g.d.a.b.c_2;
import g.d.a.b.d_2;
import java.io.File;
import java.io.IOException;

public class JCameraView extends FrameLayout {
    public static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    public static final int BUTTON_STATE_ONLY_RECORDER = 0x102;
    public static final int BUTTON_STATE_BOTH = 0x103;

    private String saveVideoPath;
    private int features = BUTTON_STATE_BOTH;
    private int mediaQuality;
    private c_2 errorListener;
    private d_2 cameraListener;
    private b leftClickListener;
    private b rightClickListener;
    private boolean previewing;

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    public void setSaveVideoPath(String path) {
        saveVideoPath = path;
    }

    public void setFeatures(int state) {
        features = state;
    }

    public void setMediaQuality(int quality) {
        mediaQuality = quality;
    }

    public void setErrorLisenter(c_2 listener) {
        errorListener = listener;
    }

    public void setJCameraLisenter(d_2 listener) {
        cameraListener = listener;
    }

    public void setLeftClickListener(b listener) {
        leftClickListener = listener;
    }

    public void setRightClickListener(b listener) {
        rightClickListener = listener;
    }

    /** onPause: the camera is let go. */
    public void z() {
        previewing = false;
    }

    /** onResume: the camera opens, or the error listener hears it can't without the permission. */
    public void A() {
        if (!granted(Manifest.permission.CAMERA)) {
            previewing = false;
            if (errorListener != null) errorListener.onError();
            return;
        }
        previewing = true;
    }

    /** Focus at (x, y); the callback hears when it is done (at once here, while the camera is open). */
    public void D(float x, float y, f_2 callback) {
        if (previewing && callback != null) callback.a();
    }

    /** Test hook, the shutter: delivers a solid bitmap the size of the view. False when not possible. */
    public boolean capture() {
        if (!previewing || features == BUTTON_STATE_ONLY_RECORDER || cameraListener == null) return false;
        cameraListener.a(solidFrame());
        return true;
    }

    /**
     * Test hook, a finished recording: makes a new empty file under the save path (no frames are
     * recorded here) and delivers it with a solid first frame. False when not possible.
     */
    public boolean recordVideo() {
        if (!previewing || features == BUTTON_STATE_ONLY_CAPTURE || cameraListener == null || saveVideoPath == null) {
            return false;
        }
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            if (errorListener != null) errorListener.a();
            return false;
        }
        File dir = new File(saveVideoPath);
        File video = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            if (!video.exists() && !video.createNewFile()) return false;
        } catch (IOException e) {
            if (errorListener != null) errorListener.onError();
            return false;
        }
        cameraListener.b(video.getAbsolutePath(), solidFrame());
        return true;
    }

    private Bitmap solidFrame() {
        int w = getWidth() > 0 ? getWidth() : 64;
        int h = getHeight() > 0 ? getHeight() : 64;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }

    private boolean granted(String permission) {
        return getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
