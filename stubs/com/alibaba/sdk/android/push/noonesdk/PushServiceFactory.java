// Stand-in for the Aliyun mobile push SDK's entry (com.alibaba.sdk.android.push.noonesdk.PushServiceFactory):
// init keeps the context; the service gives a device id made once and kept in the app's preferences,
// and records aliases locally (the push server is not rebuilt here).
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class PushServiceFactory {
    private static LocalPushService service;

    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        service = new LocalPushService(app);
    }

    /** Null before init, as nothing is set up then. */
    public static CloudPushService getCloudPushService() {
        return service;
    }

    private static final class LocalPushService implements CloudPushService {
        private final Context context;
        private final Set<String> aliases = new LinkedHashSet<>();

        LocalPushService(Context context) {
            this.context = context;
        }

        @Override
        public synchronized void register(Context context, CommonCallback callback) {
            if (callback != null) callback.onSuccess(getDeviceId());
        }

        @Override
        public synchronized String getDeviceId() {
            SharedPreferences prefs = context.getSharedPreferences("local_push", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
            return id;
        }

        @Override
        public synchronized void addAlias(String alias, CommonCallback callback) {
            aliases.add(alias);
            if (callback != null) callback.onSuccess(alias);
        }

        @Override
        public synchronized void removeAlias(String alias, CommonCallback callback) {
            aliases.remove(alias);
            if (callback != null) callback.onSuccess(alias);
        }

        @Override
        public synchronized void listAliases(CommonCallback callback) {
            if (callback != null) callback.onSuccess(String.join(",", aliases));
        }
    }
}
