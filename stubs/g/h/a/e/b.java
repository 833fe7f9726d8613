// Stands in for OkGo's FileConvert (com.lzy.okgo.convert.FileConvert) as g.h.a.e.b: only the
// download folder constant d = DM_TARGET_FOLDER that the app appends to the storage root.
package g.h.a.e;

import java.io.File;

public final class b {
    public static final String d = File.separator + "download" + File.separator;

    private b() {
    }
}
