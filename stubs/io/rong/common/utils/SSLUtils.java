// Stand-in for RongCloud's SSL settings holder (io.rong.common.utils.SSLUtils): records the SSL context
// and host name verifier the app sets for the SDK's own connections (none are made here).
package io.rong.common.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public class SSLUtils {
    private static SSLContext sslContext;
    private static HostnameVerifier hostnameVerifier;

    public static void setSSLContext(SSLContext context) {
        sslContext = context;
    }

    public static void setHostnameVerifier(HostnameVerifier verifier) {
        hostnameVerifier = verifier;
    }

    public static SSLContext getSSLContext() {
        return sslContext;
    }

    public static HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
}
