// Stand-in for the Aliyun mobile push SDK's notification-click screen
// (com.alibaba.sdk.android.push.AndroidPopupActivity). When started with a notification's extras
// ("title", "summary", every other String extra going into the map), it hands them to onSysNoticeOpened.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        if (extras == null) return;
        String title = extras.getString("title", "");
        String summary = extras.getString("summary", "");
        Map<String, String> extMap = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!"title".equals(key) && !"summary".equals(key) && value instanceof String) {
                extMap.put(key, (String) value);
            }
        }
        onSysNoticeOpened(title, summary, extMap);
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);
}
