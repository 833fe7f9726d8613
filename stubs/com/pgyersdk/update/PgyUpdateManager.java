// Stand-in for the Pgyer update manager (com.pgyersdk.update.PgyUpdateManager). The Pgyer server is not
// rebuilt here, so a check finds nothing new: register() answers onNoUpdateAvailable on the main thread.
package com.pgyersdk.update;

import android.os.Handler;
import android.os.Looper;

public class PgyUpdateManager {
    public static class Builder {
        private boolean forced;
        private boolean userCanRetry;
        private boolean deleteHistoryApk;
        private UpdateManagerListener listener;

        public Builder setForced(boolean forced) {
            this.forced = forced;
            return this;
        }

        public Builder setUserCanRetry(boolean userCanRetry) {
            this.userCanRetry = userCanRetry;
            return this;
        }

        public Builder setDeleteHistroyApk(boolean deleteHistoryApk) {
            this.deleteHistoryApk = deleteHistoryApk;
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            this.listener = listener;
            return this;
        }

        public void register() {
            final UpdateManagerListener l = listener;
            if (l == null) return;
            new Handler(Looper.getMainLooper()).post(l::onNoUpdateAvailable);
        }
    }
}
