/*
 * Applies two TBS settings, then starts X5 environment initialization and logs whether the X5
 * kernel or the system kernel ended up in use.
 */
package app.util;

import android.app.Application;

import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

/**
 * X5浏览器初始化类
 */
public class X5Initializer {


    public static void init(Application application) {
        // TBS 初始化设置
        HashMap<String,Object> map=new HashMap<String, Object>();
        // The settings map is handed to QbSdk before initX5Environment is called.
        map.put("use_speedy_classloader",true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);

        QbSdk.initX5Environment(application, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                // A false value means X5 failed to load and the system WebView kernel is used
                // instead.
                if (isX5Core) {
                    Logger2.INSTANCE.log("X5内核加载成功");
                } else {
                    Logger2.INSTANCE.log("X5内核加载失败，启动系统内核");
                }
            }
        });
    }

}
