// Stand-in for the RongCloud IM client (io.rong.imlib.RongIMClient): the service is not rebuilt here,
// so this only records the server addresses the app sets.
package io.rong.imlib;

public class RongIMClient {
    private static String naviServer;
    private static String fileServer;

    public static void setServerInfo(String naviServer, String fileServer) {
        RongIMClient.naviServer = naviServer;
        RongIMClient.fileServer = fileServer;
    }

    public static String getNaviServer() {
        return naviServer;
    }

    public static String getFileServer() {
        return fileServer;
    }
}
