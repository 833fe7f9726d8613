// Stand-in for RongCloud's user info model (io.rong.imlib.model.UserInfo).
package io.rong.imlib.model;

import android.net.Uri;

/**
 * Fields are final here; RongCloud's UserInfo also has setters.
 */
public class UserInfo {
    private final String userId;
    private final String name;
    private final transient Uri portraitUri;
    private final String portrait;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
        this.portrait = portraitUri == null ? null : portraitUri.toString();
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public Uri getPortraitUri() {
        return portraitUri;
    }
}
