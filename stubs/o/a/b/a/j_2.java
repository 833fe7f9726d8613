// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): JaxmppCore, the client: session,
// event bus, modules, context and writer; IQ callbacks with timeouts; dispatch of incoming elements to the
// modules whose criteria match; login, disconnect, keepalive. LoggedIn/LoggedOut handlers are nested here.
package o.a.b.a;

import android.util.Log;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Unlike the library's client, disconnect ignores its sync flag and returns right after
 * connector.stop() instead of waiting for the connection to close.
 */
public class j_2 {
    private static final String TAG = "Jaxmpp";
    public static final long DEFAULT_TIMEOUT = 30000L;

    private final n_2 sessionObject;
    private final o.a.b.a.w.c_2 eventBus = new o.a.b.a.w.c_2();
    private final h_2 context;
    private final s modulesManager;
    private final g_2 connector;
    private final o.a.b.a.l_2 writer;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "xmpp-timeouts");
        t.setDaemon(true);
        return t;
    });
    private volatile Executor executor;

    private static final class Pending {
        final c_2 callback;
        ScheduledFuture<?> timeout;

        Pending(c_2 callback) { this.callback = callback; }
    }

    public j_2(n_2 sessionObject) {
        this.sessionObject = sessionObject;
        this.writer = new o.a.b.a.l_2() {
            @Override
            public void a(o.a.b.a.z.b element) throws o.a.b.a.x.a { connector.write(element); }

            @Override
            public void b(o.a.b.a.z.b iq, Long timeout, c_2 callback) throws o.a.b.a.x.a { send(iq, timeout, callback); }
        };
        this.context = new h_2() {
            @Override
            public n_2 a() { return j_2.this.sessionObject; }

            @Override
            public o.a.b.a.w.c_2 b() { return eventBus; }

            @Override
            public s c() { return modulesManager; }

            @Override
            public o.a.b.a.l_2 d() { return writer; }
        };
        this.modulesManager = new s(context);
        this.connector = new g_2(this);
        modulesManager.e(new o.a.b.a.a0.c.r.a());
        modulesManager.e(new o.a.b.a.a0.c.a0.a());
    }

    /** getConnector */
    public g_2 c() { return connector; }

    /** getContext */
    public h_2 d() { return context; }

    /** getEventBus */
    public o.a.b.a.w.c_2 e() { return eventBus; }

    /** getModule */
    public <T> T f(Class<T> type) { return modulesManager.f(type); }

    /** getModulesManager */
    public s g() { return modulesManager; }

    /** getSessionObject */
    public n_2 i() { return sessionObject; }

    /** isConnected: stream up and a resource bound */
    public boolean k() {
        return connector.getState() == g_2.g_3.connected && o.a.b.a.a0.c.k_2.f(sessionObject) != null;
    }

    /** send(IQ, AsyncCallback) with the default timeout */
    public void u(o.a.b.a.a0.d.a iq, c_2 callback) throws o.a.b.a.x.a { send(iq, null, callback); }

    /** send(IQ, timeout, AsyncCallback) */
    public void u(o.a.b.a.a0.d.a iq, Long timeout, c_2 callback) throws o.a.b.a.x.a { send(iq, timeout, callback); }

    /** send(Stanza) */
    public void v(o.a.b.a.a0.d.d_2 stanza) throws o.a.b.a.x.a { connector.write(stanza); }

    /** keepalive */
    public void z() throws o.a.b.a.x.a { connector.keepalive(); }

    /** login(sync): connects and logs in; with sync, returns when logged in and throws when that failed */
    public void E(boolean sync) throws o.a.b.a.x.a { connector.start(sync); }

    /** disconnect(sync) */
    public void B(boolean sync) throws o.a.b.a.x.a { connector.stop(); }

    /** setExecutor: where incoming stanzas and events are handled */
    public void G(Executor executor) { this.executor = executor; }

    private void send(o.a.b.a.z.b iq, Long timeout, c_2 callback) throws o.a.b.a.x.a {
        String id = iq.a("id");
        if (id == null) {
            id = o_2.a();
            iq.j("id", id);
        }
        if (callback != null) {
            final String key = id;
            Pending p = new Pending(callback);
            pending.put(key, p);
            p.timeout = timer.schedule(() -> {
                Pending gone = pending.remove(key);
                if (gone != null) run(() -> gone.callback.c());
            }, timeout == null ? DEFAULT_TIMEOUT : timeout, TimeUnit.MILLISECONDS);
        }
        try {
            connector.write(iq);
        } catch (o.a.b.a.x.a e) {
            if (callback != null) {
                Pending gone = pending.remove(id);
                if (gone != null) gone.timeout.cancel(false);
            }
            throw e;
        }
    }

    private void run(Runnable task) {
        Executor ex = executor;
        Runnable safe = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Log.w(TAG, "handling failed", t);
            }
        };
        if (ex != null) ex.execute(safe);
        else safe.run();
    }

    /** An element received after login (reader thread). */
    void received(o.a.b.a.z.b element) {
        run(() -> process(element));
    }

    private void process(o.a.b.a.z.b element) {
        o.a.b.a.a0.d.f_2 packet = isStanza(element) ? o.a.b.a.a0.d.d_2.y(element) : new o.a.b.a.a0.d.f_2(element);
        eventBus.c(new g_2.e_2.a(sessionObject, packet));
        o.a.b.a.a0.c.a0.a sm = modulesManager.f(o.a.b.a.a0.c.a0.a.class);
        if (sm != null && isStanza(element)) sm.a();
        String type = element.a("type");
        if (element.getName().equals("iq") && ("result".equals(type) || "error".equals(type))) {
            String id = element.a("id");
            Pending p = id == null ? null : pending.remove(id);
            if (p != null) {
                p.timeout.cancel(false);
                o.a.b.a.a0.d.d_2 stanza = (o.a.b.a.a0.d.d_2) packet;
                if ("result".equals(type)) p.callback.a(stanza);
                else p.callback.b(stanza, stanza.G());
                return;
            }
        }
        List<r> modules = modulesManager.a(element);
        if (modules.isEmpty()) {
            if (element.getName().equals("iq") && ("get".equals(type) || "set".equals(type))) {
                replyError(element, q.a.feature_not_implemented);
            }
            return;
        }
        for (r m : modules) {
            try {
                m.I0(element);
            } catch (Throwable t) {
                Log.w(TAG, "module " + m.getClass().getName() + " failed", t);
            }
        }
    }

    private static boolean isStanza(o.a.b.a.z.b element) {
        String n = element.getName();
        return n.equals("iq") || n.equals("message") || n.equals("presence");
    }

    /** Answers an IQ get/set with an error of the given condition. */
    public void replyError(o.a.b.a.z.b request, q.a condition) {
        o.a.b.a.z.b reply = new o.a.b.a.z.b(request.getName());
        reply.j("type", "error");
        reply.j("id", request.a("id"));
        reply.j("to", request.a("from"));
        o.a.b.a.z.b error = new o.a.b.a.z.b("error");
        error.j("type", "cancel");
        error.i(new o.a.b.a.z.b(condition.a(), null, "urn:ietf:params:xml:ns:xmpp-stanzas"));
        reply.i(error);
        try {
            connector.write(reply);
        } catch (o.a.b.a.x.a ignored) {
        }
    }

    void loggedIn() {
        run(() -> eventBus.c(new l_2.a(sessionObject)));
    }

    void registrationStarted() {
        o.a.b.a.a0.c.z.a registration = modulesManager.f(o.a.b.a.a0.c.z.a.class);
        if (registration != null) run(registration::a);
    }

    void disconnected() {
        sessionObject.c(o.a.b.a.a0.c.k_2.BINDED_RESOURCE_JID, null);
        run(() -> eventBus.c(new m_2.a(sessionObject)));
    }

    /** LoggedInHandler */
    public interface l_2 {
        void N(n_2 sessionObject);

        final class a extends o.a.b.a.w.b<l_2> {
            public a(n_2 sessionObject) { super(sessionObject); }

            @Override
            protected void c(l_2 handler) { handler.N(sessionObject); }
        }
    }

    /** LoggedOutHandler */
    public interface m_2 {
        void w(n_2 sessionObject);

        final class a extends o.a.b.a.w.b<m_2> {
            public a(n_2 sessionObject) { super(sessionObject); }

            @Override
            protected void c(m_2 handler) { handler.w(sessionObject); }
        }
    }
}
