/*
 * Sends group create and join requests to the configured host on port 8031 and reports each
 * outcome through a GroupCallback; separately, it installs a TLS context and hostname verifier
 * into SSLUtils. Both request methods serialize a map with Gson, pass the JSON to
 * a.l(...).upJson_2 and handle the reply in an anonymous d_2 subclass. That subclass's c override
 * parses the body, and its b override reports failure. Parse errors in c are routed through b, so
 * any non-200 or unreadable reply ends in onFailure. The callback may be null, in which case
 * results are dropped.
 */
package app.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import g.h.a.a;
import g.h.a.d.d_2;
import g.h.a.j.e_2;
import g.h.a.k.b;

import io.rong.common.utils.SSLUtils;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// GroupClient 是用于发送群相关请求的类
public class GroupClient {
    /**
     * Builds a body such as {"userId":["u1","u2"],"groupName":"G"}, with key order left to
     * HashMap, and posts it. onSuccess receives the groupId field of a reply whose code is 200.
     */
    public static void createGroup(List<String> members,String groupName, GroupCallback callback) {
        String URL;
        AppConfig appConfig=AppConfig.INSTANCE;
        // The address is built by plain concatenation, so the protocol value has to carry its own
        // separator before the host, and the host must carry no port of its own.
        URL= appConfig.getProtocol()+ appConfig.getHost()+":8031/acti/group/create"; // 创建群组请求 URL
        // 拼装请求参数
        HashMap<String, Object> map = new HashMap<>();
        // The whole member list goes under the single key userId and serializes as a JSON array.
        map.put("userId", members);
        map.put("groupName", groupName);

        Gson gson = new Gson();

        // 发送POST请求，请求服务器创建群聊
        ((b) a.l(URL)
                .upJson_2(gson.toJson(map)))
                .execute(new d_2() {
                    @Override
                    public void b(e_2<String> response){
                        // 处理请求失败的情况
                        super.b(response);
                        // A null callback is tolerated, and the failure is then silent.
                        if (callback != null) {
                            callback.onFailure("获取groupId错误");
                        }
                    }
                    @Override
                    public void c(e_2<String> response) {
                     // 解析响应结果，无法解析时按失败处理
                        try {
                            // A body that is not a JSON object, or that lacks a code field, throws
                            // a RuntimeException here, which the catch below handles.
                            JsonObject jsonObject = JsonParser.parseString(response.a()).getAsJsonObject();
                            if (jsonObject.get("code").getAsInt() == 200) {
                                if (callback != null) {
                                    // If groupId is missing, get returns null and getAsString
                                    // throws, which also leads to the failure path.
                                    String groupId = jsonObject.get("groupId").getAsString();
                                    callback.onSuccess(groupId);
                                }
                            } else if (callback != null) {
                                callback.onFailure("获取groupId错误");
                            }
                        } catch (RuntimeException e) {
                            // Calling the overridden b reuses the failure path, including super.b,
                            // so a malformed reply is reported the same way as a failed request.
                            b(response);
                        }
                    }
                });
    }


    /**
     * Follows the same flow as createGroup, but the body also carries groupId and the path is
     * group3/join. onSuccess receives a fixed message, not a group id.
     */
    public static void joinGroup(List<String> members, String groupId, String groupName, GroupCallback callback) {
        String URL;
        AppConfig appConfig=AppConfig.INSTANCE;
        URL= appConfig.getProtocol()+ appConfig.getHost()+":8031/acti/group3/join"; // 加入群组请求 URL
        // 拼装请求参数
        HashMap<String, Object> map = new HashMap<>();
        map.put("userId", members);
        map.put("groupName", groupName);
        map.put("groupId", groupId);
        Gson gson = new Gson();
        // 发送POST请求，请求服务器将用户加入群聊
        ((b) a.l(URL)
                .upJson_2(gson.toJson(map)))
                .execute(new d_2() {
                    @Override
                    public void b(e_2<String> response){
                        // 处理请求失败的情况
                        super.b(response);
                        if (callback != null) {
                            callback.onFailure("加入群聊失败");
                        }
                    }
                    @Override
                    public void c(e_2<String> response) {
                        // 解析响应结果，无法解析时按失败处理
                        try {
                            JsonObject jsonObject = JsonParser.parseString(response.a()).getAsJsonObject();
                            if (jsonObject.get("code").getAsInt() == 200) {
                                if (callback != null) {
                                    // The argument is a success message, even though the interface
                                    // names this parameter groupId.
                                    callback.onSuccess("加入群聊成功");
                                }
                            } else if (callback != null) {
                                callback.onFailure("加入群聊失败");
                            }
                        } catch (RuntimeException e) {
                            b(response);
                        }
                    }
                });
    }


    // 自定义请求回调接口
    public interface GroupCallback {
        /**
         * Receives a group id from createGroup but a status message from joinGroup.
         */
        void onSuccess(String groupId);
        void onFailure(String errorMessage);
    }

    /**
     * Builds a TLS context whose trust manager checks server chains against the platform default
     * store, then installs that context and a hostname verifier using the default rules into
     * SSLUtils.
     */
    public static void trustAllCertificates() {
        SSLContext sc = null;
        final X509TrustManager system;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates;
            // the first manager returned is cast to X509TrustManager.
            tmf.init((KeyStore) null);
            system = (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            // Failure to load the default trust store is fatal, so the wrapper below never runs
            // with system unset.
            throw new IllegalStateException(e);
        }
        //创建一个按系统证书库验证服务器证书链的证书信任管理器。
        final X509TrustManager[] xtmArray = new X509TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Client certificate chains are only logged, never checked.
                Log.d("checkClientTrusted", "authType:" + authType);
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                Log.d("checkServerTrusted   ", "authType:" + authType);
                // A chain the platform does not trust makes this throw CertificateException, which
                // aborts the handshake.
                system.checkServerTrusted(chain, authType);
            }
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        try {
            sc = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make the context fall back to provider
            // defaults.
            sc.init(null, xtmArray, null);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SSLUtils.setSSLContext(sc);
        SSLUtils.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                //按系统默认规则核对主机名
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        });
    }
}
