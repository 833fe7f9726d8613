// Stand-in for RongCloud CallLib's client (io.rong.calllib.RongCallClient). Calls are connected by the
// RongCloud server, which is not rebuilt here, so no call is ever in progress: getCallSession() is null.
package io.rong.calllib;

public class RongCallClient {
    private static final RongCallClient INSTANCE = new RongCallClient();

    public static RongCallClient getInstance() {
        return INSTANCE;
    }

    public RongCallSession getCallSession() {
        return null;
    }
}
