// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.StreamFeaturesModule:
// the cache provider the app sets is handed each stream-features element the server sends.
package o.a.b.a.a0.c;

import java.util.ArrayList;

public class n_2 extends b<o.a.b.a.a0.d.d_2> {
    public static final String CACHE_PROVIDER_KEY = "STREAM_FEATURES_CACHE_PROVIDER";

    /** setCacheProvider */
    public static void m(o.a.b.a.n_2 sessionObject, e_2 provider) {
        sessionObject.d(CACHE_PROVIDER_KEY, provider);
    }

    /** Gives the provider of the session (if any) the features just received. */
    public static void a(o.a.b.a.n_2 sessionObject, o.a.b.a.z.b features) {
        Object provider = sessionObject.a(CACHE_PROVIDER_KEY);
        if (provider instanceof e_2) {
            ArrayList<o.a.b.a.z.b> list = new ArrayList<>();
            list.add(features);
            ((e_2) provider).b(sessionObject, list);
        }
    }

    @Override
    public o.a.b.a.v.a P() { return null; }

    @Override
    public Object b() { return null; }

    @Override
    public void H0(o.a.b.a.a0.d.d_2 stanza) {}

    /** CacheProvider: a(session) load, b(session, features) save */
    public interface e_2 {
        java.util.List<o.a.b.a.z.b> a(o.a.b.a.n_2 sessionObject);

        void b(o.a.b.a.n_2 sessionObject, ArrayList<o.a.b.a.z.b> features);
    }
}
