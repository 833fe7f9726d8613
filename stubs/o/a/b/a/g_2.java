// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): Connector. A plain TCP
// socket to "socket#ServerHost":"socket#ServerPort", the XML stream to "domainName", SASL PLAIN with
// the local part of "userBareJid" and "password", resource bind ("resource") and session; after that
// every top-level element goes to the client (j_2) for the modules. Stream errors fire ErrorEvent.
package o.a.b.a;

import android.util.Log;
import android.util.Xml;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.xmlpull.v1.XmlPullParser;

public class g_2 {
    private static final String TAG = "Connector";
    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String STREAMS_NS = "urn:ietf:params:xml:ns:xmpp-streams";
    public static final String FEATURES_KEY = "StreamFeaturesModule#STREAMS_FEATURES_ELEMENT";
    public static final String REGISTRATION_MODE_KEY = "jaxmpp#inBandRegistrationMode";

    private enum Phase { FEATURES, SASL, RESTARTED, BIND, SESSION, ONLINE }

    private final j_2 client;
    private volatile g_3 state = g_3.disconnected;
    private volatile Phase phase;
    private Socket socket;
    private Writer out;
    private CountDownLatch loginLatch;
    private volatile String loginError;
    private volatile boolean streamErrorFired;
    private final Object writeLock = new Object();

    g_2(j_2 client) { this.client = client; }

    /** getState */
    public g_3 getState() { return state; }

    private n_2 session() { return client.i(); }

    private String domain() {
        Object d = session().a("domainName");
        if (d != null) return d.toString();
        o.a.b.a.d_2 user = session().f();
        return user == null ? null : user.d();
    }

    /** Opens the stream and logs in; with sync, waits until logged in or failed. */
    void start(boolean sync) throws o.a.b.a.x.a {
        Object host = session().a("socket#ServerHost");
        // With no socket#ServerHost this stub throws at once; the library's socket connector can
        // instead find the domain's XMPP server through a DNS SRV lookup.
        if (host == null) throw new o.a.b.a.x.a("No server host (socket#ServerHost)");
        Object portValue = session().a("socket#ServerPort");
        int port = portValue == null ? 5222 : Integer.parseInt(portValue.toString());
        Object timeoutValue = session().a("PLAIN_SOCKET_TIMEOUT_KEY");
        int timeout = timeoutValue == null ? 30000 : Integer.parseInt(timeoutValue.toString());
        final Reader in;
        synchronized (writeLock) {
            if (state != g_3.disconnected) throw new o.a.b.a.x.a("Connector is not stopped: " + state);
            state = g_3.connecting;
            session().b();
            loginLatch = new CountDownLatch(1);
            loginError = null;
            streamErrorFired = false;
            phase = Phase.FEATURES;
            try {
                // This stub keeps a plain TCP socket for the whole session and never negotiates
                // STARTTLS, which the library's socket connector does when the server offers it.
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host.toString(), port), timeout);
                socket = s;
                out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
                in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
                state = g_3.connected;
                openStream();
            } catch (IOException e) {
                state = g_3.disconnected;
                closeSocket();
                throw new o.a.b.a.x.a("Cannot connect to " + host + ":" + port, e);
            }
        }
        final Socket current = socket;
        final CountDownLatch latch = loginLatch;
        Thread reader = new Thread(() -> readLoop(in, current), "xmpp-reader");
        reader.setDaemon(true);
        reader.start();
        if (!sync) return;
        try {
            if (!latch.await(timeout + 30000L, TimeUnit.MILLISECONDS)) {
                throw new o.a.b.a.x.a("Login timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new o.a.b.a.x.a("Login interrupted", e);
        }
        if (loginError != null) throw new o.a.b.a.x.a(loginError);
    }

    private void openStream() throws IOException {
        String header = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
                + "xmlns:stream='http://etherx.jabber.org/streams' version='1.0' to='"
                + o.a.b.a.z.b.escape(String.valueOf(domain())) + "'>";
        synchronized (writeLock) {
            out.write(header);
            out.flush();
        }
    }

    /** Writes one element; fires StanzaSendingEvent. */
    void write(o.a.b.a.z.b element) throws o.a.b.a.x.a {
        Writer w = out;
        if (w == null || state == g_3.disconnected) throw new o.a.b.a.x.a("Not connected");
        client.e().c(new f_2.a(session(), element));
        try {
            synchronized (writeLock) {
                w.write(element.k());
                w.flush();
            }
        } catch (IOException e) {
            throw new o.a.b.a.x.a("Write failed", e);
        }
    }

    /** keepalive: a single space */
    void keepalive() throws o.a.b.a.x.a {
        Writer w = out;
        if (w == null || state != g_3.connected) return;
        try {
            synchronized (writeLock) {
                w.write(' ');
                w.flush();
            }
        } catch (IOException e) {
            throw new o.a.b.a.x.a("Write failed", e);
        }
    }

    /** Closes the stream and the socket. */
    void stop() {
        if (state == g_3.disconnected) return;
        state = g_3.disconnecting;
        try {
            synchronized (writeLock) {
                if (out != null) {
                    out.write("</stream:stream>");
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        }
        closeSocket();
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    private static XmlPullParser newParser(Reader in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        p.setInput(in);
        return p;
    }

    private void readLoop(Reader in, Socket own) {
        Throwable error = null;
        try {
            XmlPullParser p = newParser(in);
            while (true) {
                int ev = p.next();
                if (ev == XmlPullParser.END_DOCUMENT) break;
                if (ev == XmlPullParser.START_TAG) {
                    if (p.getDepth() == 1) continue; // <stream:stream>
                    o.a.b.a.z.b element = readElement(p);
                    if (handle(element)) p = newParser(in);
                } else if (ev == XmlPullParser.END_TAG && p.getDepth() == 1) {
                    break; // </stream:stream>
                }
            }
        } catch (Throwable t) {
            error = t;
        }
        if (socket == own) closed(error);
    }

    private static o.a.b.a.z.b readElement(XmlPullParser p) throws Exception {
        o.a.b.a.z.b element = new o.a.b.a.z.b(p.getName());
        for (int i = 0; i < p.getAttributeCount(); i++) element.j(p.getAttributeName(i), p.getAttributeValue(i));
        StringBuilder text = null;
        while (true) {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) {
                element.i(readElement(p));
            } else if (ev == XmlPullParser.TEXT) {
                if (text == null) text = new StringBuilder();
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_TAG || ev == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        if (text != null && !(element.g() != null && text.toString().trim().isEmpty())) element.p(text.toString());
        return element;
    }

    /** Handles one received element; true when the stream restarts (after SASL success). */
    private boolean handle(o.a.b.a.z.b element) throws Exception {
        String name = element.getName();
        if (name.equals("stream:error")) {
            String condition = null;
            for (o.a.b.a.z.b child : element.d()) {
                if (!child.getName().equals("text")) {
                    condition = child.getName();
                    break;
                }
            }
            streamErrorFired = true;
            client.e().c(new d_2.a(session(), o.a.b.a.u.h_2.a(condition), null));
            if (loginError == null && loginLatch.getCount() > 0) loginError = "Stream error: " + condition;
            return false;
        }
        if (phase == Phase.ONLINE) {
            client.received(element);
            return false;
        }
        client.e().c(new e_2.a(session(), new o.a.b.a.a0.d.f_2(element)));
        switch (phase) {
            case FEATURES:
                if (!name.equals("stream:features")) return false;
                session().c(FEATURES_KEY, element);
                o.a.b.a.a0.c.n_2.a(session(), element);
                if (Boolean.TRUE.equals(session().a(REGISTRATION_MODE_KEY))) {
                    phase = Phase.ONLINE;
                    loginLatch.countDown();
                    client.registrationStarted();
                    return false;
                }
                authenticate(element);
                return false;
            case SASL:
                if (name.equals("success")) {
                    phase = Phase.RESTARTED;
                    openStream();
                    return true;
                }
                if (name.equals("failure")) {
                    o.a.b.a.z.b reason = element.g();
                    o.a.b.a.a0.c.p.f_2.d_2 saslError = o.a.b.a.a0.c.p.f_2.d_2.a(reason == null ? null : reason.getName());
                    loginError = "Unauthorized with condition=" + saslError;
                    client.e().c(new o.a.b.a.a0.c.p.a.g_2.a_2(session(), saslError));
                    stop();
                    loginLatch.countDown();
                }
                return false;
            case RESTARTED:
                if (!name.equals("stream:features")) return false;
                session().c(FEATURES_KEY, element);
                o.a.b.a.a0.c.n_2.a(session(), element);
                o.a.b.a.z.b bind = new o.a.b.a.z.b("bind", null, "urn:ietf:params:xml:ns:xmpp-bind");
                Object resource = session().a("resource");
                if (resource != null) bind.i(new o.a.b.a.z.b("resource", resource.toString(), null));
                o.a.b.a.a0.d.a iq = o.a.b.a.a0.d.a.L();
                iq.K(o.a.b.a.a0.d.e_2.set);
                iq.I("bind-" + o_2.a());
                iq.i(bind);
                phase = Phase.BIND;
                write(iq);
                return false;
            case BIND:
                if (!name.equals("iq")) return false;
                if (!"result".equals(element.a("type"))) {
                    loginError = "Resource bind failed";
                    stop();
                    loginLatch.countDown();
                    return false;
                }
                o.a.b.a.z.b bound = element.c("bind");
                o.a.b.a.z.b jid = bound == null ? null : bound.c("jid");
                if (jid != null && jid.getValue() != null) {
                    session().c(o.a.b.a.a0.c.k_2.BINDED_RESOURCE_JID, i_2.f(jid.getValue().trim()));
                }
                o.a.b.a.z.b features = (o.a.b.a.z.b) session().a(FEATURES_KEY);
                o.a.b.a.z.b sess = features == null ? null : features.q("session", "urn:ietf:params:xml:ns:xmpp-session");
                if (sess != null && sess.c("optional") == null) {
                    o.a.b.a.a0.d.a s = o.a.b.a.a0.d.a.L();
                    s.K(o.a.b.a.a0.d.e_2.set);
                    s.I("sess-" + o_2.a());
                    s.i(new o.a.b.a.z.b("session", null, "urn:ietf:params:xml:ns:xmpp-session"));
                    phase = Phase.SESSION;
                    write(s);
                } else {
                    loggedIn();
                }
                return false;
            case SESSION:
                if (name.equals("iq")) loggedIn();
                return false;
            default:
                return false;
        }
    }

    /**
     * Only SASL PLAIN is tried here, and its absence ends the login; the library also supports
     * other mechanisms such as SCRAM-SHA-1 and chooses among those the server lists.
     */
    private void authenticate(o.a.b.a.z.b features) throws o.a.b.a.x.a {
        o.a.b.a.z.b mechanisms = features.q("mechanisms", SASL_NS);
        boolean plain = false;
        if (mechanisms != null) {
            for (o.a.b.a.z.b m : mechanisms.e("mechanism")) if ("PLAIN".equals(m.getValue())) plain = true;
        }
        if (!plain) {
            loginError = "No usable SASL mechanism";
            client.e().c(new o.a.b.a.a0.c.p.a.g_2.a_2(session(), o.a.b.a.a0.c.p.f_2.d_2.invalid_mechanism));
            loginLatch.countDown();
            stop();
            return;
        }
        o.a.b.a.d_2 user = session().f();
        Object password = session().a("password");
        String token = "\0" + (user == null ? "" : user.e()) + "\0" + (password == null ? "" : password);
        o.a.b.a.z.b auth = new o.a.b.a.z.b("auth", Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)), SASL_NS);
        auth.j("mechanism", "PLAIN");
        phase = Phase.SASL;
        write(auth);
    }

    private void loggedIn() {
        phase = Phase.ONLINE;
        loginLatch.countDown();
        client.loggedIn();
    }

    private void closed(Throwable error) {
        boolean wasUp = state != g_3.disconnected;
        boolean stopping = state == g_3.disconnecting;
        state = g_3.disconnected;
        out = null;
        closeSocket();
        if (loginLatch != null && loginLatch.getCount() > 0) {
            if (loginError == null) loginError = "Connection closed" + (error == null ? "" : ": " + error);
            loginLatch.countDown();
        }
        if (error != null && !streamErrorFired && wasUp && !stopping) {
            Log.d(TAG, "connection error", error);
            client.e().c(new d_2.a(session(), null, error));
        }
        if (wasUp) client.disconnected();
    }

    /** State */
    public enum g_3 {
        connecting, connected, disconnecting, disconnected
    }

    /** ErrorHandler */
    public interface d_2 {
        void u(n_2 sessionObject, o.a.b.a.u.h_2 condition, Throwable caught);

        final class a extends o.a.b.a.w.b<d_2> {
            private final o.a.b.a.u.h_2 condition;
            private final Throwable caught;

            public a(n_2 sessionObject, o.a.b.a.u.h_2 condition, Throwable caught) {
                super(sessionObject);
                this.condition = condition;
                this.caught = caught;
            }

            @Override
            protected void c(d_2 handler) { handler.u(sessionObject, condition, caught); }
        }
    }

    /** StanzaReceivedHandler */
    public interface e_2 {
        void Z(n_2 sessionObject, o.a.b.a.a0.d.f_2 stanza);

        final class a extends o.a.b.a.w.b<e_2> {
            private final o.a.b.a.a0.d.f_2 stanza;

            public a(n_2 sessionObject, o.a.b.a.a0.d.f_2 stanza) {
                super(sessionObject);
                this.stanza = stanza;
            }

            @Override
            protected void c(e_2 handler) { handler.Z(sessionObject, stanza); }
        }
    }

    /** StanzaSendingHandler */
    public interface f_2 {
        void l0(n_2 sessionObject, o.a.b.a.z.b stanza);

        final class a extends o.a.b.a.w.b<f_2> {
            private final o.a.b.a.z.b stanza;

            public a(n_2 sessionObject, o.a.b.a.z.b stanza) {
                super(sessionObject);
                this.stanza = stanza;
            }

            @Override
            protected void c(f_2 handler) { handler.l0(sessionObject, stanza); }
        }
    }
}
