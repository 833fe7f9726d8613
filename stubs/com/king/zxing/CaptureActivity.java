// Stand-in for ZXingLite's scan screen (com.king.zxing.CaptureActivity). The camera is a device this host
// doesn't have, so the screen is an empty frame. A test hands it a camera frame with scan(bitmap): the
// frame is decoded for real; a found code goes to c(result) (onResultCallback), and unless c returns
// true the screen answers RESULT_OK with the text under "SCAN_RESULT" and finishes.
package com.king.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public class CaptureActivity extends Activity {
    public static final String KEY_RESULT = "SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout preview = new FrameLayout(this);
        preview.setBackgroundColor(Color.BLACK);
        setContentView(preview);
    }

    /** onResultCallback under its obfuscated name: true when the subclass handled the result itself. */
    public boolean c(String result) {
        return false;
    }

    /** Test hook, one camera frame: the decoded text, or null when the frame holds no QR code. */
    public String scan(Bitmap frame) {
        String text = g.g.a.q.a.parseCode(frame);
        if (text == null) return null;
        if (!c(text)) {
            setResult(RESULT_OK, new Intent().putExtra(KEY_RESULT, text));
            finish();
        }
        return text;
    }
}
