// Stand-in for RongCloud IM kit's user info manager (io.rong.imkit.userinfo.RongUserInfoManager): keeps
// the provider the app sets and asks it when user info is looked up.
package io.rong.imkit.userinfo;

import io.rong.imlib.model.UserInfo;

public class RongUserInfoManager {
    private static final RongUserInfoManager INSTANCE = new RongUserInfoManager();

    private UserDataProvider.UserInfoProvider provider;
    private boolean cacheUserInfo;

    public static RongUserInfoManager getInstance() {
        return INSTANCE;
    }

    public void setUserInfoProvider(UserDataProvider.UserInfoProvider provider, boolean isCacheUserInfo) {
        this.provider = provider;
        this.cacheUserInfo = isCacheUserInfo;
    }

    /** What the kit does when it shows a user: asks the provider (null without one). */
    public UserInfo getUserInfo(String userId) {
        return provider == null ? null : provider.getUserInfo(userId);
    }
}
