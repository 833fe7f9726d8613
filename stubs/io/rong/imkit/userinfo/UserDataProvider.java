// Stand-in for RongCloud IM kit's user data provider types (io.rong.imkit.userinfo.UserDataProvider).
package io.rong.imkit.userinfo;

import io.rong.imlib.model.UserInfo;

public interface UserDataProvider {
    /** Asked by the kit for the name and portrait of a user id; null when unknown. */
    interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }
}
