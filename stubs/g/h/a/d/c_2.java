// Stands in for OkGo's FileCallback (com.lzy.okgo.callback.FileCallback) as g.h.a.d.c_2: the body
// is written to destFileDir/destFileName (an empty name takes the Content-Disposition filename,
// else the URL's last path segment), reporting d(progress) on the main looper as it goes.
package g.h.a.d;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class c_2 extends a<File> {
    private final String destFileDir;
    private final String destFileName;

    public c_2(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(Response response) throws Throwable {
        String dir = destFileDir;
        if (dir == null || dir.isEmpty()) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + g.h.a.e.b.d;
        }
        String name = destFileName;
        if (name == null || name.isEmpty()) name = fileName(response);
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, name);
        ResponseBody body = response.body();
        if (body == null) throw new IllegalStateException("no body");
        final long total = body.contentLength();
        long done = 0;
        long lastReport = 0;
        byte[] buf = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= 100 || done == total) {
                    lastReport = now;
                    report(done, total);
                }
            }
        }
        if (done != total) report(done, total);
        return file;
    }

    private void report(long current, long total) {
        // Only currentSize and totalSize are set here; OkGo's Progress also carries fraction and
        // speed, which this stub neither has nor fills in.
        final g.h.a.j.d_2 p = new g.h.a.j.d_2();
        p.currentSize = current;
        p.totalSize = total;
        g.h.a.k.c.d_2.runOnMain(() -> d(p));
    }

    private static String fileName(Response response) {
        String cd = response.header("Content-Disposition");
        if (cd != null) {
            Matcher m = Pattern.compile("filename=\"?([^\";]+)\"?").matcher(cd);
            if (m.find()) return m.group(1);
        }
        java.util.List<String> segments = response.request().url().pathSegments();
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        return last.isEmpty() ? "download" : last;
    }
}
