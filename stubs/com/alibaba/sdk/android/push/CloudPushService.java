// Stand-in for the Aliyun mobile push SDK's service (com.alibaba.sdk.android.push.CloudPushService).
// The push server is not rebuilt here: register answers with a local device id, aliases are kept
// locally, and nothing is ever pushed.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void addAlias(String alias, CommonCallback callback);

    void removeAlias(String alias, CommonCallback callback);

    /** Answers with the aliases joined by ','. */
    void listAliases(CommonCallback callback);
}
