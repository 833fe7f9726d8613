// Stand-in XMPP server for tests and runs by hand: the MUC service (rooms from the app_room and
// app_room_member tables; join/create, configure, members/affiliations, room messages echoed to the
// sender, subject, leave, kick, destroy). Occupant nicknames are the members' bare JIDs, as the app uses.
package standin.xmpp;

import java.util.*;

/**
 * Imitates a multi-user chat service whose rooms and affiliations live in the app_room and
 * app_room_member rows of Data, with live occupants and room subjects held only in memory. Rooms
 * are created on the first join, members come from the member rows (role "1" is owner), and room
 * messages go to the message archive, from which join history is replayed.
 */
final class Muc {
    static final String MUC = "http://jabber.org/protocol/muc";
    static final String USER = MUC + "#user", ADMIN = MUC + "#admin", OWNER = MUC + "#owner";
    private final XmppServer server;
    private final Data data;
    /** room bare JID → nick → session */
    private final Map<String, Map<String, XmppServer.Session>> occupants = new HashMap<>();
    private final Map<String, Xml> subjects = new HashMap<>();

    Muc(XmppServer server) { this.server = server; this.data = server.data; }

    Collection<String> occupants(String room) {
        List<String> r = new ArrayList<>();
        for (XmppServer.Session s : occupants.getOrDefault(room, Map.of()).values()) r.add(s.full);
        return r;
    }

    private Map<String, String> room(String jid) {
        Map<String, String> r = data.row("app_room", "jid", jid);
        return r == null || "1".equals(r.get("is_deleted")) ? null : r;
    }

    private Map<String, String> member(Map<String, String> room, String userId) {
        for (Map<String, String> m : data.table("app_room_member"))
            if (room.get("id").equals(m.get("room_id")) && userId.equals(m.get("user_id"))) return m;
        return null;
    }

    /** "owner", "member" or "none" */
    private String affiliation(Map<String, String> room, String userId) {
        Map<String, String> m = member(room, userId);
        if (m == null || "1".equals(m.get("is_deleted"))) return "none";
        return "1".equals(m.get("role")) ? "owner" : "member";
    }

    private Xml userX(String affiliation, String jid, int... codes) {
        Xml item = new Xml("item").attr("affiliation", affiliation)
                .attr("role", affiliation.equals("owner") ? "moderator" : affiliation.equals("none") ? "none" : "participant");
        Xml x = new Xml("x", USER).add(item.attr("jid", jid));
        for (int c : codes) x.add(new Xml("status").attr("code", String.valueOf(c)));
        return x;
    }

    private Xml occupantPresence(Map<String, String> room, String nick, XmppServer.Session o, String to, String type, int... codes) {
        Xml p = new Xml("presence").attr("from", room.get("jid") + "/" + nick).attr("to", to).attr("type", type);
        if (type == null && o.presence != null) for (Xml c : o.presence.children) p.add(c.copy());
        return p.add(userX(affiliation(room, o.user.get("id")), o.full, codes));
    }

    void presence(XmppServer.Session s, Xml p) {
        String to = p.attr("to"), roomJid = XmppServer.bare(to), nick = XmppServer.resource(to);
        Map<String, XmppServer.Session> occ = occupants.computeIfAbsent(roomJid, k -> new LinkedHashMap<>());
        Map<String, String> room = room(roomJid);
        if ("unavailable".equals(p.attr("type"))) {
            if (room != null && occ.get(nick) == s) leave(room, nick, s, null);
            return;
        }
        if (p.attr("type") != null) return;
        if (nick == null || nick.isEmpty()) { s.send(presenceError(to, s, "modify", "400", "jid-malformed")); return; }
        if (occ.get(nick) == s) {
            for (Map.Entry<String, XmppServer.Session> o : occ.entrySet())
                o.getValue().send(occupantPresence(room, nick, s, o.getValue().full, null));
            return;
        }
        boolean created = false;
        String me = s.user.get("id");
        if (room == null) {
            if (data.row("app_room", "jid", roomJid) != null) { s.send(presenceError(to, s, "cancel", "404", "item-not-found")); return; }
            Map<String, String> r = new LinkedHashMap<>();
            r.put("name", roomJid.substring(0, roomJid.indexOf('@')));
            r.put("jid", roomJid);
            r.put("subject", "");
            r.put("create_user", me);
            r.put("is_code", "0");
            room = data.insert("app_room", r);
            setMember(room, me, "1", me);
            created = true;
        } else if (affiliation(room, me).equals("none")) {
            s.send(presenceError(to, s, "auth", "407", "registration-required"));
            return;
        }
        XmppServer.Session holder = occ.get(nick);
        if (holder != null && !holder.bare.equals(s.bare)) { s.send(presenceError(to, s, "cancel", "409", "conflict")); return; }
        for (Map.Entry<String, XmppServer.Session> o : occ.entrySet())
            s.send(occupantPresence(room, o.getKey(), o.getValue(), s.full, null));
        occ.put(nick, s);
        for (Map.Entry<String, XmppServer.Session> o : occ.entrySet())
            if (o.getValue() != s) o.getValue().send(occupantPresence(room, nick, s, o.getValue().full, null));
        s.send(created ? occupantPresence(room, nick, s, s.full, null, 110, 201) : occupantPresence(room, nick, s, s.full, null, 110));
        history(s, roomJid, p.child("x", MUC));
        Xml subject = subjects.get(roomJid);
        if (subject != null) s.send(subject.copy().attr("to", s.full));
    }

    private Xml presenceError(String from, XmppServer.Session s, String type, String code, String condition) {
        return new Xml("presence").attr("from", from).attr("to", s.full).attr("type", "error")
                .add(new Xml("x", MUC)).add(XmppServer.error(type, code, condition));
    }

    /** Room history after join: since a time, at most maxstanzas, else the last 20 messages. */
    private void history(XmppServer.Session s, String roomJid, Xml x) {
        Xml h = x == null ? null : x.child("history");
        long since = h == null || h.attr("since") == null ? 0 : Sddz.parseTime(h.attr("since").replaceAll("\\+00:00$", "Z"));
        int max = h != null && h.attr("maxstanzas") != null ? Integer.parseInt(h.attr("maxstanzas")) : h != null && h.attr("since") != null ? Integer.MAX_VALUE : 20;
        List<Data.Archived> hits = new ArrayList<>();
        for (Data.Archived a : data.archive)
            if (a.conversation.equals(roomJid) && "groupchat".equals(a.msg.attr("type")) && a.time >= since) hits.add(a);
        for (Data.Archived a : hits.subList(Math.max(0, hits.size() - max), hits.size())) {
            Xml m = a.msg.copy().attr("to", s.full);
            s.send(m.add(new Xml("delay", "urn:xmpp:delay").attr("from", roomJid).attr("stamp", XmppServer.iso(a.time))));
        }
    }

    private void leave(Map<String, String> room, String nick, XmppServer.Session s, int[] codes) {
        Map<String, XmppServer.Session> occ = occupants.get(room.get("jid"));
        occ.remove(nick);
        int[] own = codes == null ? new int[]{110} : new int[]{110, codes[0]};
        s.send(occupantPresence(room, nick, s, s.full, "unavailable", own));
        for (XmppServer.Session o : occ.values())
            o.send(occupantPresence(room, nick, s, o.full, "unavailable", codes == null ? new int[0] : codes));
    }

    void leaveAll(XmppServer.Session s) {
        // This only drops the session from each room's occupant map and sends no unavailable
        // presence to the others, unlike XEP-0045 services, which broadcast unavailable presence
        // when an occupant goes offline.
        for (Map<String, XmppServer.Session> occ : occupants.values()) occ.values().removeIf(v -> v == s);
    }

    void message(XmppServer.Session s, Xml m) {
        String to = m.attr("to"), roomJid = XmppServer.bare(to);
        Map<String, String> room = room(roomJid);
        Map<String, XmppServer.Session> occ = occupants.computeIfAbsent(roomJid, k -> new LinkedHashMap<>());
        if (room == null || affiliation(room, s.user.get("id")).equals("none")) {
            Xml err = new Xml("message").attr("type", "error").attr("id", m.attr("id")).attr("from", roomJid).attr("to", s.full);
            s.send(err.add(XmppServer.error(room == null ? "cancel" : "auth", room == null ? "404" : "403", room == null ? "item-not-found" : "forbidden")));
            return;
        }
        String nick = s.bare;
        for (Map.Entry<String, XmppServer.Session> o : occ.entrySet()) if (o.getValue() == s) nick = o.getKey();
        // Non-groupchat messages to a room or room/nick are dropped with no reply here, whereas
        // XEP-0045 routes a private message to the named occupant.
        if (!"groupchat".equals(m.attr("type"))) return;
        if (m.attr("id") == null) m.attr("id", server.nextId());
        Xml out = m.copy().attr("from", roomJid + "/" + nick).attr("to", null);
        out.children.removeIf(c -> c.name.equals("delay"));
        if (m.child("subject") != null && m.child("body") == null) {
            data.update(room, "subject", m.childText("subject"));
            subjects.put(roomJid, out.copy());
        }
        if (m.child("body") != null) data.archiveRoom(out, roomJid, System.currentTimeMillis());
        List<XmppServer.Session> targets = new ArrayList<>(occ.values());
        // Any member gets the reflected message even when not joined, unlike XEP-0045 services,
        // which answer a non-occupant's groupchat message with a not-acceptable error.
        if (!targets.contains(s)) targets.add(s); // the echo completes the sender's delivery
        for (XmppServer.Session t : targets) t.send(out.copy().attr("to", t.full));
    }

    Xml iq(XmppServer.Session s, Xml iq) {
        String to = iq.attr("to");
        Xml q = iq.children.isEmpty() ? null : iq.children.get(0);
        String ns = q == null ? "" : q.ns();
        boolean get = "get".equals(iq.attr("type"));
        if (to.equals(server.mucDomain) && ns.equals("http://jabber.org/protocol/disco#items")) {
            Xml items = new Xml("query", ns);
            for (Map<String, String> r : data.table("app_room"))
                if (!"1".equals(r.get("is_deleted")) && !affiliation(r, s.user.get("id")).equals("none"))
                    items.add(new Xml("item").attr("jid", r.get("jid")).attr("name", r.get("name")));
            return XmppServer.iqReply(iq, "result").add(items);
        }
        Map<String, String> room = room(XmppServer.bare(to));
        if (room == null) return XmppServer.iqError(iq, "cancel", "404", "item-not-found");
        String aff = affiliation(room, s.user.get("id"));
        if (ns.equals(OWNER)) {
            if (!aff.equals("owner")) return XmppServer.iqError(iq, "auth", "403", "forbidden");
            // An owner's config request gets feature-not-implemented here, whereas XEP-0045
            // services return a room configuration data form.
            if (get) return XmppServer.iqError(iq, "cancel", "501", "feature-not-implemented");
            if (q.child("destroy") != null) { destroy(room, q.child("destroy")); return XmppServer.iqReply(iq, "result"); }
            Xml x = q.child("x", "jabber:x:data");
            // Only the room name field is applied; XEP-0045 services also act on the other
            // configuration fields in the submitted form.
            if (x != null) for (Xml f : x.all("field"))
                if ("muc#roomconfig_roomname".equals(f.attr("var")) && f.childText("value") != null) data.update(room, "name", f.childText("value"));
            return XmppServer.iqReply(iq, "result");
        }
        if (ns.equals(ADMIN)) return admin(s, iq, q, room, aff, get);
        // Other queries to a room, disco#info among them, get service-unavailable here, while
        // XEP-0045 services answer disco#info for rooms.
        return XmppServer.iqError(iq, "cancel", "503", "service-unavailable");
    }

    private void destroy(Map<String, String> room, Xml destroy) {
        data.update(room, "is_deleted", "1");
        for (Map<String, String> m : data.table("app_room_member"))
            if (room.get("id").equals(m.get("room_id"))) data.update(m, "is_deleted", "1");
        Map<String, XmppServer.Session> occ = occupants.remove(room.get("jid"));
        if (occ != null) for (Map.Entry<String, XmppServer.Session> o : occ.entrySet()) {
            Xml x = new Xml("x", USER).add(new Xml("item").attr("affiliation", "none").attr("role", "none")).add(destroy.copy());
            o.getValue().send(new Xml("presence").attr("from", room.get("jid") + "/" + o.getKey()).attr("to", o.getValue().full)
                    .attr("type", "unavailable").add(x));
        }
    }

    /** Affiliation lists (get) and changes (set): owners change anyone, members may only leave (none for themselves). */
    private Xml admin(XmppServer.Session s, Xml iq, Xml q, Map<String, String> room, String aff, boolean get) {
        if (get) {
            Xml item = q.child("item");
            String want = item == null ? null : item.attr("affiliation");
            Xml r = new Xml("query", ADMIN);
            for (Map<String, String> m : data.table("app_room_member")) {
                if (!room.get("id").equals(m.get("room_id")) || "1".equals(m.get("is_deleted"))) continue;
                Map<String, String> u = data.userById(m.get("user_id"));
                String a = "1".equals(m.get("role")) ? "owner" : "member";
                if (u != null && (want == null || want.equals(a)))
                    r.add(new Xml("item").attr("affiliation", a).attr("jid", u.get("jid")).attr("nick", u.get("jid")));
            }
            return XmppServer.iqReply(iq, "result").add(r);
        }
        List<Xml> items = q.all("item");
        for (Xml item : items) {
            String uid = data.userId(item.attr("jid") == null ? "" : item.attr("jid"));
            if (uid == null) return XmppServer.iqError(iq, "modify", "400", "bad-request");
            boolean self = uid.equals(s.user.get("id"));
            if (!aff.equals("owner") && !(self && "none".equals(item.attr("affiliation"))))
                return XmppServer.iqError(iq, "auth", "403", "forbidden");
        }
        for (Xml item : items) {
            String uid = data.userId(item.attr("jid"));
            String a = item.attr("affiliation");
            if ("none".equals(a)) {
                Map<String, String> m = member(room, uid);
                if (m != null) data.update(m, "is_deleted", "1");
                String jid = data.userById(uid).get("jid");
                Map<String, XmppServer.Session> occ = occupants.getOrDefault(room.get("jid"), Map.of());
                for (Map.Entry<String, XmppServer.Session> o : new ArrayList<>(occ.entrySet()))
                    if (o.getValue().bare.equals(jid)) leave(room, o.getKey(), o.getValue(), new int[]{321});
            } else {
                setMember(room, uid, "owner".equals(a) ? "1" : "0", s.user.get("id"));
            }
        }
        return XmppServer.iqReply(iq, "result");
    }

    private void setMember(Map<String, String> room, String userId, String role, String by) {
        Map<String, String> m = member(room, userId);
        Map<String, String> u = data.userById(userId);
        room.put("update_time", XmppServer.now()); // so a new member's table sync brings the room row
        if (m == null) {
            m = new LinkedHashMap<>();
            m.put("room_id", room.get("id"));
            m.put("user_id", userId);
            m.put("nickname", u == null ? userId : u.get("name"));
            m.put("role", role);
            m.put("create_user", by);
            data.insert("app_room_member", m);
        } else {
            if (!"1".equals(m.get("role"))) m.put("role", role);
            m.put("update_user", by);
            data.update(m, "is_deleted", "0");
        }
        // a member added by someone else gets a group-admin message from the room, its body carrying is_code
        if (u != null && !userId.equals(by))
            for (XmppServer.Session t : server.sessionsOf(u.get("jid")))
                t.send(new Xml("message").attr("type", "normal").attr("from", room.get("jid")).attr("to", t.full)
                        .add(new Xml("body").attr("is_code", room.getOrDefault("is_code", "0")).text(room.get("name"))));
    }
}
