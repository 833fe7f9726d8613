// Stands in for androidx.core.content.FileProvider (androidx is not served here): a working
// ContentProvider that serves the files under the roots named in the provider's
// "android.support.FILE_PROVIDER_PATHS" meta-data xml (root-path, files-path, cache-path,
// external-path, external-files-path, external-cache-path, external-media-path), as
// content://<authority>/<name>/<path relative to the root>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";
    private static final Map<String, Map<String, File>> roots = new HashMap<>();

    private Map<String, File> myRoots;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * No checks on the provider's declaration happen here, unlike androidx, whose attachInfo
     * throws SecurityException when the provider is exported or does not grant URI permissions.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        String authority = info.authority.split(";")[0];
        myRoots = rootsFor(context, authority);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        Map<String, File> paths = rootsFor(context, authority);
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> e : paths.entrySet()) {
            String root = e.getValue().getPath();
            if (under(path, root) && (best == null || root.length() > best.getValue().getPath().length())) {
                best = e;
            }
        }
        if (best == null) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        String root = best.getValue().getPath();
        String rel = root.endsWith("/") ? path.substring(root.length()) : path.substring(Math.min(path.length(), root.length() + 1));
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(rel, "/")).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int n = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[n] = col;
                values[n++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[n] = col;
                values[n++] = file.length();
            }
        }
        String[] c = new String[n];
        Object[] v = new Object[n];
        System.arraycopy(cols, 0, c, 0, n);
        System.arraycopy(values, 0, v, 0, n);
        MatrixCursor cursor = new MatrixCursor(c, 1);
        cursor.addRow(v);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileFor(uri);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fileFor(uri).delete() ? 1 : 0;
    }

    private File fileFor(Uri uri) {
        String encoded = uri.getEncodedPath();
        int slash = encoded.indexOf('/', 1);
        String name = Uri.decode(encoded.substring(1, slash < 0 ? encoded.length() : slash));
        String rel = slash < 0 ? "" : Uri.decode(encoded.substring(slash + 1));
        Map<String, File> paths = myRoots != null ? myRoots : rootsFor(getContext(), uri.getAuthority());
        File root = paths.get(name);
        if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        File file;
        try {
            file = new File(root, rel).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
        if (!under(file.getPath(), root.getPath())) throw new SecurityException("Resolved path jumped beyond configured root");
        return file;
    }

    private static boolean under(String path, String root) {
        return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
    }

    private static Map<String, File> rootsFor(Context context, String authority) {
        synchronized (roots) {
            // Keyed by the app's data folder too: each test's app has its own folders.
            String key = authority + "@" + context.getApplicationInfo().dataDir;
            Map<String, File> m = roots.get(key);
            if (m == null) {
                try {
                    m = parse(context, authority);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data of " + authority, e);
                }
                roots.put(key, m);
            }
            return m;
        }
    }

    private static Map<String, File> parse(Context context, String authority) throws Exception {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA);
        if (in == null && info.metaData != null && info.metaData.getInt(META_DATA) != 0) {
            in = context.getResources().getXml(info.metaData.getInt(META_DATA));
        }
        if (in == null) throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
        Map<String, File> m = new LinkedHashMap<>();
        int type;
        while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) continue;
            String tag = in.getName();
            String name = in.getAttributeValue(null, "name");
            String path = in.getAttributeValue(null, "path");
            File base = base(context, tag);
            // An entry with an empty or missing name is skipped without error in this stub, unlike
            // androidx, which throws IllegalArgumentException when a configured root has an empty
            // name.
            if (base != null && !TextUtils.isEmpty(name)) {
                File target = path == null ? base : new File(base, path);
                m.put(name, target.getCanonicalFile());
            }
        }
        in.close();
        return m;
    }

    private static File base(Context context, String tag) {
        switch (tag) {
            case "root-path":
                return new File("/");
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path": {
                File[] dirs = context.getExternalFilesDirs(null);
                return dirs.length > 0 ? dirs[0] : null;
            }
            case "external-cache-path": {
                File[] dirs = context.getExternalCacheDirs();
                return dirs.length > 0 ? dirs[0] : null;
            }
            case "external-media-path": {
                File[] dirs = context.getExternalMediaDirs();
                return dirs.length > 0 ? dirs[0] : null;
            }
            default:
                return null;
        }
    }
}
