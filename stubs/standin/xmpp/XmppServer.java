// Stand-in XMPP server for tests and runs by hand: plain-TCP XML streams on loopback, SASL PLAIN,
// bind, presence, 1:1 messages with the app's delivery answer, carbons, offline storage, and the
// IQs the app sends (MUC in Muc, the sddz:* queries and data tables in Sddz). State lives in memory,
// loaded from a JSON data file (see Data).
package standin.xmpp;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

public class XmppServer {
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    // Addresses this server answers as (settings; see the report for the mends that make the app agree).
    public String domain = "xmpp.example";
    public String sessionManager = "sess-man@chat.example";
    public String mucDomain = "muc.im.example";
    // Host and port of the HTTP stand-in, used in upload slot URLs.
    public String httpHost = "127.0.0.1";
    public int httpPort = 8028;

    public final Data data;
    final Muc muc;
    final Sddz sddz;
    final List<Session> sessions = new CopyOnWriteArrayList<>(); // bound ones
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    final Map<String, List<Xml>> offline = new HashMap<>();
    /** Every stanza received from clients after login, in order (copies), for tests to inspect. */
    public final List<Xml> received = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private ServerSocket serverSocket;

    public XmppServer() { this(Data.load(null)); }

    public XmppServer(Path dataFile) { this(Data.load(dataFile)); }

    public XmppServer(Data data) {
        this.data = data;
        this.muc = new Muc(this);
        this.sddz = new Sddz(this);
    }

    /** Listens on 127.0.0.1:port (0 = a free port) and returns the bound port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    sockets.add(s);
                    Thread c = new Thread(() -> new Session(this, s).run(), "xmpp-standin-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xmpp-standin-accept");
        t.setDaemon(true);
        t.start();
        return serverSocket.getLocalPort();
    }

    public int port() { return serverSocket.getLocalPort(); }

    public void stop() {
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) { }
        for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
        sockets.clear();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
        XmppServer server = args.length > 1 ? new XmppServer(Path.of(args[1])) : new XmppServer();
        System.out.println("XMPP stand-in on 127.0.0.1:" + server.start(port) + " domain " + server.domain);
        Thread.currentThread().join();
    }

    /** Full JIDs of the authenticated, bound sessions. */
    public synchronized List<String> online() {
        List<String> r = new ArrayList<>();
        for (Session s : sessions) if (s.full != null) r.add(s.full);
        return r;
    }

    /** Messages stored for a user who was offline (bare JID). */
    public synchronized List<Xml> offlineMessages(String bare) {
        return new ArrayList<>(offline.getOrDefault(bare, List.of()));
    }

    /** Archived 1:1 and room messages the user can see. */
    public synchronized List<Xml> archived(String bare) {
        List<Xml> r = new ArrayList<>();
        for (Data.Archived a : data.archive) if (a.owners.contains(bare)) r.add(a.msg);
        return r;
    }

    /** sddz call signalling, push-unbind and welcome requests as received: {namespace, sender bare JID, decoded text}. */
    public List<String[]> signals() { return sddz.signals; }

    /** Occupant full JIDs of a room (by room bare JID). */
    public synchronized Collection<String> occupants(String roomJid) { return muc.occupants(roomJid); }

    /** Sends a server push carried in presence (sddz:data-notify with items {key, category, text}). */
    public synchronized void pushDataNotify(String toBare, List<String[]> items) {
        Xml event = new Xml("event", "sddz:data-notify");
        for (String[] it : items) event.add(new Xml("item").attr("key", it[0]).attr("category", it[1]).text(it[2]));
        pushEvent(toBare, event);
    }

    /** Sends a server push carried in presence telling the user's app to reload the user tables. */
    public synchronized void pushUserProfile(String toBare) {
        pushEvent(toBare, new Xml("event", "sddz:user-profile"));
    }

    /** Ends every session of the user (bare or full JID) with a stream error such as "reset" or "conflict". */
    public synchronized void sendStreamError(String jid, String condition) {
        for (Session s : sessionsOf(jid)) s.streamError(condition);
    }

    /** Parses a stanza and delivers it from the server to the user's sessions (bare or full JID). */
    public synchronized void sendRaw(String toJid, String xml) throws IOException {
        Xml x = new Xml.StreamReader(new java.io.StringReader(xml)).next();
        for (Session s : sessionsOf(toJid)) s.send(x.copy().attr("to", s.full));
    }

    String nextId() { return "srv" + ids.incrementAndGet(); }

    static String bare(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String resource(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    static String domainOf(String jid) {
        String b = bare(jid);
        return b.substring(b.indexOf('@') + 1);
    }

    static String now() { return time(0); }

    /** A push's time: just before the changes it announces, which the app reads as rows updated after it. */
    static String justBefore() { return time(-1); }

    /** Now plus the offset in millis, as the tables keep times. */
    private static String time(long offset) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() + offset));
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String b64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Bound sessions of a bare JID, or the one session of a full JID. */
    List<Session> sessionsOf(String jid) {
        List<Session> r = new ArrayList<>();
        for (Session s : sessions) {
            if (s.full == null) continue;
            if (jid.equals(s.full) || (resource(jid) == null && jid.equals(s.bare))) r.add(s);
        }
        return r;
    }

    List<Session> available(String bare) {
        List<Session> r = new ArrayList<>();
        for (Session s : sessionsOf(bare)) if (s.presence != null) r.add(s);
        return r;
    }

    boolean isUser(String bare) { return data.userByJid(bare) != null; }

    /** Every other user of the server (one organisation directory): the presence audience. */
    Set<String> contacts(String bare) {
        Set<String> r = new LinkedHashSet<>();
        for (Map<String, String> u : data.table("app_user"))
            if (!"1".equals(u.get("is_deleted")) && !bare.equals(u.get("jid"))) r.add(u.get("jid"));
        return r;
    }

    /** Addresses outside the served set (domain, session manager, users of the domain, the MUC service). */
    boolean foreign(String to) {
        String b = bare(to);
        return !b.equals(domain) && !b.equals(sessionManager) && !domainOf(b).equals(domain) && !domainOf(b).equals(mucDomain);
    }

    static Xml iqReply(Xml iq, String type) {
        Xml r = new Xml("iq").attr("type", type).attr("id", iq.attr("id"));
        if (iq.attr("to") != null) r.attr("from", iq.attr("to"));
        return r.attr("to", iq.attr("from"));
    }

    static Xml iqError(Xml iq, String errType, String code, String condition) {
        Xml r = iqReply(iq, "error");
        for (Xml c : iq.children) r.add(c.copy());
        return r.add(error(errType, code, condition));
    }

    static Xml error(String errType, String code, String condition) {
        return new Xml("error").attr("type", errType).attr("code", code).add(new Xml(condition, STANZAS));
    }

    /** The event in an available presence from the session manager, then an unavailable one, so each push is a contact becoming available. */
    void pushEvent(String toBare, Xml event) {
        for (Session s : available(toBare)) {
            s.send(new Xml("presence").attr("from", sessionManager).attr("to", s.full).add(event.copy()));
            s.send(new Xml("presence").attr("from", sessionManager).attr("to", s.full).attr("type", "unavailable"));
        }
    }

    /** SASL PLAIN: authcid is "<client>|<account>" (account may carry "@domain"); returns the user or null. */
    synchronized Map<String, String> authenticate(String authzid, String authcid, String password, String[] failure) {
        Map<String, String> user = data.userByAccount(account(authcid));
        if (user == null || !password.equals(user.get("password")) || "1".equals(user.get("is_deleted"))) {
            failure[0] = "not-authorized";
            return null;
        }
        if (authzid != null && !authzid.isEmpty() && data.userByAccount(account(authzid)) != user) {
            failure[0] = "invalid-authzid";
            return null;
        }
        return user;
    }

    private String account(String id) {
        String a = id.substring(id.indexOf('|') + 1);
        return a.endsWith("@" + domain) ? a.substring(0, a.length() - domain.length() - 1) : a;
    }

    /** A second login with the same full JID ends the old session with a conflict stream error. */
    synchronized void bound(Session s) {
        for (Session old : sessionsOf(s.full)) {
            sessions.remove(old); // so its close sends no unavailable presence for the JID now in use
            muc.leaveAll(old);
            old.streamError("conflict");
        }
        sessions.add(s);
    }

    synchronized void closed(Session s) {
        sockets.remove(s.socket);
        boolean was = sessions.remove(s);
        if (was && s.presence != null) {
            s.presence = null;
            broadcastPresence(s, new Xml("presence").attr("type", "unavailable"));
        }
        if (was) muc.leaveAll(s);
    }

    synchronized void stanza(Session s, Xml x) {
        received.add(x.copy());
        x.attr("from", s.full);
        switch (x.name) {
            case "iq": iq(s, x); break;
            case "message": message(s, x); break;
            case "presence": presence(s, x); break;
            default: break;
        }
    }

    private void iq(Session s, Xml iq) {
        String type = iq.attr("type");
        String to = iq.attr("to");
        if ("result".equals(type) || "error".equals(type)) {
            // answers to IQs that one client sent another
            if (to != null) for (Session t : sessionsOf(to)) t.send(iq);
            return;
        }
        if (to != null && foreign(to)) { s.send(iqError(iq, "cancel", "404", "remote-server-not-found")); return; }
        if (to != null && domainOf(to).equals(mucDomain)) { s.send(muc.iq(s, iq)); return; }
        if (to != null && resource(to) != null && isUser(bare(to))) {
            List<Session> t = sessionsOf(to);
            if (!t.isEmpty()) { t.get(0).send(iq); return; }
            s.send(iqError(iq, "cancel", "503", "service-unavailable"));
            return;
        }
        Xml payload = iq.children.isEmpty() ? null : iq.children.get(0);
        Xml reply = payload == null ? null : local(s, iq, payload);
        s.send(reply != null ? reply : iqError(iq, "cancel", "503", "service-unavailable"));
    }

    /** IQs for the server itself and its session manager; null = not served. */
    private Xml local(Session s, Xml iq, Xml q) {
        String ns = q.ns() == null ? "" : q.ns();
        boolean get = "get".equals(iq.attr("type"));
        switch (ns) {
            case "urn:ietf:params:xml:ns:xmpp-session":
            case "urn:xmpp:ping":
                return iqReply(iq, "result");
            case "urn:xmpp:time": {
                Xml t = new Xml("time", "urn:xmpp:time").add("tzo", "+00:00").add("utc", iso(System.currentTimeMillis()));
                return get ? iqReply(iq, "result").add(t) : null;
            }
            case "http://jabber.org/protocol/disco#info": {
                Xml r = new Xml("query", ns).add(new Xml("identity").attr("category", "server").attr("type", "im"));
                for (String f : new String[]{ns, "http://jabber.org/protocol/disco#items", "urn:xmpp:ping", "urn:xmpp:time",
                        "urn:xmpp:carbons:2", "jabber:iq:register", "urn:xmpp:http:upload:0"})
                    r.add(new Xml("feature").attr("var", f));
                return iqReply(iq, "result").add(r);
            }
            case "http://jabber.org/protocol/disco#items":
                return iqReply(iq, "result").add(new Xml("query", ns).add(new Xml("item").attr("jid", mucDomain)));
            case "urn:xmpp:carbons:2":
                s.carbons = "enable".equals(q.name);
                return iqReply(iq, "result");
            case "jabber:iq:register":
                return register(s, iq, q);
            case "urn:xmpp:http:upload:0":
                return uploadSlot(iq, q);
            default:
                return ns.startsWith("sddz:") ? sddz.iq(s, iq, q) : null;
        }
    }

    /** XEP-0363 slot: PUT and GET URLs on the HTTP stand-in. */
    private Xml uploadSlot(Xml iq, Xml req) {
        if (!"request".equals(req.name) || req.attr("filename") == null) return iqError(iq, "modify", "400", "bad-request");
        // the paths the app's own upload uses: PUT /upload/{jid}/{id}/{millis}, GET /upload/{id}/{millis}
        String base = "http://" + httpHost + ":" + httpPort + "/upload/", id = nextId(), millis = String.valueOf(System.currentTimeMillis());
        Xml slot = new Xml("slot", "urn:xmpp:http:upload:0")
                .add(new Xml("put").attr("url", base + bare(iq.attr("from")) + "/" + id + "/" + millis))
                .add(new Xml("get").attr("url", base + id + "/" + millis));
        return iqReply(iq, "result").add(slot);
    }

    /** In-band registration: the form, a new account (before login) or a password change (after login). */
    synchronized Xml register(Session s, Xml iq, Xml q) {
        String ns = "jabber:iq:register";
        if ("get".equals(iq.attr("type"))) {
            Xml form = new Xml("query", ns).add("instructions", "Choose a username and password");
            for (String f : new String[]{"username", "password", "email", "name", "mobile"}) form.add(f, "");
            return iqReply(iq, "result").add(form);
        }
        Map<String, String> fields = new HashMap<>();
        Xml x = q.child("x", "jabber:x:data");
        if (x != null) for (Xml f : x.all("field")) fields.put(f.attr("var"), f.childText("value"));
        for (Xml c : q.children) if (!c.name.equals("x")) fields.put(c.name, c.text);
        String username = fields.get("username"), password = fields.get("password");
        if (username == null || password == null || password.isEmpty()) return iqError(iq, "modify", "406", "not-acceptable");
        if (s.full != null) {
            // password change: only one's own account
            Map<String, String> me = data.userByJid(s.bare);
            String u = account(username); // the localpart may carry the "<client>|" prefix of the login JID
            if (!s.bare.equals(u + "@" + domain) && !u.equals(me.get("account"))) return iqError(iq, "auth", "403", "forbidden");
            data.update(me, "password", password);
            return iqReply(iq, "result");
        }
        String clash = data.registrationClash(username, fields.get("mobile"), fields.get("email"));
        if (clash != null) {
            Xml r = iqReply(iq, "error");
            r.add(new Xml("error").attr("code", "409").attr("type", clash).add(new Xml("conflict", STANZAS)));
            return r;
        }
        if (fields.containsKey("check")) return iqReply(iq, "result"); // validate only
        data.addUser(username, password, username + "@" + domain, fields);
        return iqReply(iq, "result");
    }

    private void presence(Session s, Xml p) {
        String to = p.attr("to");
        if (to != null && domainOf(to).equals(mucDomain)) { muc.presence(s, p); return; }
        if (to != null) {
            for (Session t : sessionsOf(to)) t.send(p);
            return;
        }
        boolean first = s.presence == null;
        if ("unavailable".equals(p.attr("type"))) {
            if (first) return;
            s.presence = null;
            broadcastPresence(s, p);
            return;
        }
        if (p.attr("type") != null) return;
        s.presence = p;
        broadcastPresence(s, p);
        if (!first) return;
        // initial presence: the contacts' presences, then messages kept while offline
        for (String c : contacts(s.bare)) for (Session o : available(c)) s.send(o.presence.copy().attr("to", s.full));
        List<Xml> kept = offline.remove(s.bare);
        if (kept != null) for (Xml m : kept) s.send(m.copy().attr("to", s.full));
    }

    void broadcastPresence(Session from, Xml p) {
        Set<String> audience = contacts(from.bare);
        audience.add(from.bare);
        for (String c : audience) for (Session t : available(c)) if (t != from) t.send(p.copy().attr("from", from.full).attr("to", t.full));
    }

    private void message(Session s, Xml m) {
        String to = m.attr("to");
        if (to == null) to = s.bare;
        if (domainOf(to).equals(mucDomain)) { muc.message(s, m); return; }
        String toBare = bare(to);
        if (!domainOf(to).equals(domain) || !isUser(toBare)) {
            Xml err = new Xml("message").attr("type", "error").attr("id", m.attr("id")).attr("from", to).attr("to", s.full);
            s.send(err.add(error("cancel", "404", "item-not-found")));
            return;
        }
        if (m.attr("id") == null) m.attr("id", nextId());
        boolean content = m.child("body") != null || m.child("subject") != null;
        if (content && !"error".equals(m.attr("type"))) data.archive(m, s.bare, toBare);
        List<Session> targets = resource(to) != null ? sessionsOf(to) : available(toBare);
        targets.remove(s);
        for (Session t : targets) t.send(m.copy().attr("to", t.full));
        if (targets.isEmpty() && content && !toBare.equals(s.bare)) {
            Xml kept = m.copy().attr("to", toBare);
            kept.add(new Xml("delay", "urn:xmpp:delay").attr("from", domain).attr("stamp", iso(System.currentTimeMillis())));
            offline.computeIfAbsent(toBare, k -> new ArrayList<>()).add(kept);
        }
        // carbons of own outgoing chat messages to the sender's other sessions
        if ("chat".equals(m.attr("type")) && content) {
            for (Session o : available(s.bare)) {
                if (o == s || !o.carbons || targets.contains(o)) continue;
                Xml fwd = new Xml("forwarded", "urn:xmpp:forward:0").add(m.copy());
                o.send(new Xml("message").attr("type", "chat").attr("from", s.bare).attr("to", o.full)
                        .add(new Xml("sent", "urn:xmpp:carbons:2").add(fwd)));
            }
        }
        // the app's delivery answer for messages asking for amp notify (delivered or stored)
        if (m.child("amp", "http://jabber.org/protocol/amp") != null) {
            Xml ack = new Xml("message").attr("type", "error").attr("id", m.attr("id")).attr("from", toBare).attr("to", s.full);
            s.send(ack.add(error("modify", "406", "not-acceptable")));
        }
    }

    static final class Session implements Runnable {
        final XmppServer server;
        final Socket socket;
        private OutputStream out;
        Map<String, String> user;
        String clientName, bare, full;
        Xml presence;
        boolean carbons;

        Session(XmppServer server, Socket socket) { this.server = server; this.socket = socket; }

        synchronized void write(String s) {
            try {
                out.write(s.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(Xml x) { if (x != null) write(x.toString()); }

        void streamError(String condition) {
            write("<stream:error><" + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
            close();
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }

        @Override public void run() {
            try {
                out = socket.getOutputStream();
                Xml.StreamReader in = new Xml.StreamReader(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
                Xml x;
                while ((x = in.next()) != null) {
                    if (x.name.equals("stream:stream")) header();
                    else if (x.name.equals("/stream:stream")) { write("</stream:stream>"); break; }
                    else if (user == null) preAuth(x);
                    else if (full == null) preBind(x);
                    else server.stanza(this, x);
                }
            } catch (IOException | RuntimeException e) {
                // connection gone or unreadable input: end the session
            } finally {
                close();
                server.closed(this);
            }
        }

        private void header() {
            write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
                    + server.domain + "' id='" + server.nextId() + "' version='1.0'>");
            Xml f = new Xml("stream:features");
            if (user == null) {
                Xml mech = new Xml("mechanisms", "urn:ietf:params:xml:ns:xmpp-sasl").add("mechanism", "PLAIN");
                f.add(mech).add(new Xml("register", "http://jabber.org/features/iq-register"));
            } else {
                f.add(new Xml("bind", "urn:ietf:params:xml:ns:xmpp-bind"));
                f.add(new Xml("session", "urn:ietf:params:xml:ns:xmpp-session").add(new Xml("optional")));
            }
            send(f);
        }

        private void preAuth(Xml x) {
            String sasl = "urn:ietf:params:xml:ns:xmpp-sasl";
            if (x.name.equals("auth") && "PLAIN".equals(x.attr("mechanism"))) {
                String[] parts = new String(Base64.getMimeDecoder().decode(x.text.trim()), StandardCharsets.UTF_8).split("\0", -1);
                String[] failure = new String[1];
                Map<String, String> u = parts.length == 3 ? server.authenticate(parts[0], parts[1], parts[2], failure) : null;
                if (u == null) {
                    send(new Xml("failure", sasl).add(new Xml(failure[0] == null ? "malformed-request" : failure[0])));
                    return;
                }
                user = u;
                clientName = parts[1].contains("|") ? parts[1].substring(0, parts[1].indexOf('|')) : "";
                send(new Xml("success", sasl));
            } else if (x.name.equals("auth")) {
                send(new Xml("failure", sasl).add(new Xml("invalid-mechanism")));
            } else if (x.name.equals("iq") && x.child("query", "jabber:iq:register") != null) {
                send(server.register(this, x, x.child("query", "jabber:iq:register")));
            } else if (x.name.equals("iq")) {
                send(iqError(x, "auth", "401", "not-authorized"));
            }
        }

        private void preBind(Xml x) {
            Xml bind = x.name.equals("iq") ? x.child("bind", "urn:ietf:params:xml:ns:xmpp-bind") : null;
            if (bind == null) {
                if (x.name.equals("iq")) send(iqError(x, "auth", "401", "not-authorized"));
                return;
            }
            String res = bind.childText("resource");
            if (res == null || res.isEmpty()) res = server.nextId();
            String jid = user.get("jid");
            bare = jid != null && jid.contains("@") ? jid : user.get("account") + "@" + server.domain;
            full = bare + "/" + res;
            server.bound(this);
            Xml r = new Xml("iq").attr("type", "result").attr("id", x.attr("id"));
            send(r.add(new Xml("bind", "urn:ietf:params:xml:ns:xmpp-bind").add("jid", full)));
        }
    }
}
