// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.httpfileupload.
// HttpFileUploadModule and its Slot (the app gets slots over plain HTTP, so the module takes no stanzas).
package o.a.b.a.a0.c.t;

import java.util.Map;

public class a extends o.a.b.a.a0.c.b<o.a.b.a.a0.d.d_2> {
    @Override
    public o.a.b.a.v.a P() { return null; }

    @Override
    public Object b() { return null; }

    @Override
    public void H0(o.a.b.a.a0.d.d_2 stanza) {}

    /** Slot(putUri, putHeaders, getUri) */
    public static class a_2 {
        private final String putUri;
        private final Map<String, String> putHeaders;
        private final String getUri;

        public a_2(String putUri, Map<String, String> putHeaders, String getUri) {
            this.putUri = putUri;
            this.putHeaders = putHeaders;
            this.getUri = getUri;
        }

        /** getGetUri */
        public String a() { return getUri; }

        /** getPutHeaders */
        public Map<String, String> b() { return putHeaders; }

        /** getPutUri */
        public String c() { return putUri; }
    }
}
