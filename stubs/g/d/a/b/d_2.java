// Stand-in for the JCamera library's JCameraListener, called under its obfuscated name g.d.a.b.d_2:
// a(bitmap) = a photo was taken, b(url, firstFrame) = a video was recorded.
package g.d.a.b;

import android.graphics.Bitmap;

public interface d_2 {
    void a(Bitmap bitmap);

    void b(String url, Bitmap firstFrame);
}
