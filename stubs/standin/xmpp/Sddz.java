// Stand-in XMPP server for tests and runs by hand: the app's own sddz:* IQs (data tables, read marks,
// history, recent contacts, token, solitaire, buddy flags, revoke, profile, notify, call signalling,
// push unbind), answered from the state in Data.
package standin.xmpp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.text.*;
import java.util.*;
import java.util.concurrent.*;

final class Sddz {
    private final XmppServer server;
    private final Data data;
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> solitaires = new LinkedHashMap<>();
    /** Call signalling, push unbind and welcome requests as received: namespace, sender, decoded text. */
    final List<String[]> signals = new CopyOnWriteArrayList<>();

    Sddz(XmppServer server) { this.server = server; this.data = server.data; }

    Xml iq(XmppServer.Session s, Xml iq, Xml q) {
        String ns = q.ns();
        switch (ns) {
            case "sddz:newdataxml": return dataTables(s, iq, q);
            case "sddz:read-message": return readMarks(s, iq, q);
            case "sddz:message-archiving": return history(s, iq, q);
            case "sddz:recent-contacts": return recentContacts(s, iq);
            case "sddz:access-token":
                return XmppServer.iqReply(iq, "result").text(tokens.computeIfAbsent(s.bare, k -> UUID.randomUUID().toString()));
            case "sddz:set-solitaire":
            case "sddz:get-solitaire": return solitaire(iq, q);
            case "sddz:set-buddy": return buddyFlags(s, iq, q);
            case "sddz:revoke-message": return revoke(s, iq, q);
            case "sddz:user-profile": return profile(s, iq, q);
            case "sddz:data-notify": return notify(s, iq, q);
            case "sddz:invite":
            case "sddz:group-invite":
            case "sddz:hungup":
            case "sddz:group-hungup":
                signals.add(new String[]{ns, s.bare, XmppServer.b64(q.text)});
                return XmppServer.iqReply(iq, "result");
            case "sddz:push-unbind":
            case "sddz:welcome":
                signals.add(new String[]{ns, s.bare, q.text});
                return XmppServer.iqReply(iq, "result");
            default: return null;
        }
    }

    static long parseTime(String t) {
        if (t == null || t.isEmpty()) return 0;
        if (t.matches("\\d+")) return Long.parseLong(t);
        String[] patterns = {"yyyy-MM-dd HH:mm:ss SSS", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            if (p.endsWith("'Z'")) f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try { return f.parse(t).getTime(); } catch (ParseException ignored) { }
        }
        return 0;
    }

    /** Rows of each asked table changed since the time given for it; the user sees rooms he belongs to and his buddy rows. */
    private Xml dataTables(XmppServer.Session s, Xml iq, Xml q) {
        Xml form = q.child("x", "jabber:x:data");
        Xml x = new Xml("x", "jabber:x:data").attr("type", "result");
        String me = s.user.get("id");
        Set<String> myRooms = new HashSet<>();
        for (Map<String, String> m : data.table("app_room_member")) if (me.equals(m.get("user_id"))) myRooms.add(m.get("room_id"));
        if (form != null) for (Xml f : form.all("field")) {
            String table = f.attr("var");
            long since = parseTime(f.childText("value"));
            Xml field = new Xml("field").attr("var", table);
            for (Map<String, String> row : data.table(table)) {
                if (parseTime(row.get("update_time")) < since) continue;
                if (table.equals("app_room") && !myRooms.contains(row.get("id"))) continue;
                if (table.equals("app_room_member") && !myRooms.contains(row.get("room_id"))) continue;
                if (table.equals("app_buddy") && !me.equals(row.get("owner_id"))) continue;
                Xml d = new Xml("data");
                for (Map.Entry<String, String> c : row.entrySet()) {
                    // passwords go only to their owner
                    if (table.equals("app_user") && c.getKey().equals("password") && !me.equals(row.get("id"))) continue;
                    d.add(c.getKey(), c.getValue());
                }
                field.add(d);
            }
            x.add(field);
        }
        return XmppServer.iqReply(iq, "result").add(new Xml("query", "sddz:newdataxml").add(x));
    }

    private Xml readMarks(XmppServer.Session s, Xml iq, Xml q) {
        String me = s.user.get("id"), since = XmppServer.justBefore();
        Set<String> senders = new HashSet<>();
        for (Xml item : q.all("item")) {
            String id = item.attr("id");
            if (id == null) continue;
            Data.Archived a = data.archived(id);
            String sender = item.attr("jid");
            if (a != null) sender = a.msg.attr("type").equals("groupchat") ? XmppServer.resource(a.msg.attr("from")) : a.msg.attr("from");
            if (sender != null) senders.add(XmppServer.bare(sender));
            Map<String, String> row = data.row("app_read", "server_id", id);
            if (row == null) {
                row = new LinkedHashMap<>();
                row.put("server_id", id);
                row.put("sender_id", data.userId(sender == null ? "" : sender));
                row.put("reader_ids", "");
                row.put("create_user", me);
                data.insert("app_read", row).remove("id");
            }
            Set<String> readers = new LinkedHashSet<>();
            for (String r : row.getOrDefault("reader_ids", "").split(",")) if (!r.isEmpty()) readers.add(r);
            readers.add(me);
            row.put("reader_ids", String.join(",", readers));
            row.put("read_count", String.valueOf(readers.size()));
            row.put("update_user", me);
            row.put("update_time", XmppServer.now());
        }
        for (String sender : senders) server.pushEvent(sender, new Xml("event", "sddz:read-message").attr("time", since));
        return XmppServer.iqReply(iq, "result");
    }

    private Xml history(XmppServer.Session s, Xml iq, Xml q) {
        long start = parseTime(q.attr("start"));
        long end = q.attr("end") == null ? Long.MAX_VALUE : parseTime(q.attr("end"));
        String buddy = q.attr("buddy_jid");
        int page = q.attr("page") == null ? 0 : Integer.parseInt(q.attr("page"));
        int size = q.attr("size") == null ? 50 : Integer.parseInt(q.attr("size"));
        List<Data.Archived> hits = new ArrayList<>();
        for (Data.Archived a : data.archive) {
            if (!a.owners.contains(s.bare) || a.time < start || a.time > end) continue;
            if (buddy != null && !buddy.isEmpty() && !a.conversation.equals(buddy)
                    && !a.conversation.equals(pair(s.bare, XmppServer.bare(buddy)))) continue;
            hits.add(a);
        }
        // pages count back from the newest message; each page is given oldest first
        Collections.reverse(hits);
        List<Data.Archived> pageHits = hits.subList(Math.min(hits.size(), page * size), Math.min(hits.size(), (page + 1) * size));
        Collections.reverse(pageHits);
        Xml list = new Xml("message_archiving");
        for (Data.Archived a : pageHits) list.add(out(a));
        return XmppServer.iqReply(iq, "result").add(list);
    }

    private Xml recentContacts(XmppServer.Session s, Xml iq) {
        Map<String, Data.Archived> last = new LinkedHashMap<>();
        for (Data.Archived a : data.archive) if (a.owners.contains(s.bare)) last.put(a.conversation, a);
        Xml list = new Xml("recent_contacts");
        for (Data.Archived a : last.values()) list.add(out(a));
        return XmppServer.iqReply(iq, "result").add(list);
    }

    private static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    private static Xml out(Data.Archived a) {
        Xml m = a.msg.copy().attr("time", String.valueOf(a.time));
        return m.add(new Xml("delay", "urn:xmpp:delay").attr("stamp", XmppServer.iso(a.time)));
    }

    /** The query text is Base64 of the entry; an entry with an "id" is kept under it and returned as the body. */
    private Xml solitaire(Xml iq, Xml q) {
        String value = XmppServer.b64(q.text);
        String id = value, stored;
        try {
            JsonElement e = JsonParser.parseString(value);
            if (e.isJsonObject() && ((JsonObject) e).has("id")) id = ((JsonObject) e).get("id").getAsString();
            else if (e.isJsonObject() && "sddz:set-solitaire".equals(q.ns())) {
                id = UUID.randomUUID().toString();
                ((JsonObject) e).addProperty("id", id);
                value = e.toString();
            }
        } catch (RuntimeException notJson) {
            // plain text: the text is the id
        }
        if ("sddz:set-solitaire".equals(q.ns())) solitaires.put(id, value);
        stored = solitaires.getOrDefault(id, "");
        return XmppServer.iqReply(iq, "result").add(new Xml("query", q.ns()).add("body", stored));
    }

    private Xml buddyFlags(XmppServer.Session s, Xml iq, Xml q) {
        String me = s.user.get("id"), since = XmppServer.justBefore();
        for (Xml item : q.all("item")) {
            String jid = item.attr("jid");
            Map<String, String> room = data.row("app_room", "jid", jid);
            String type = room != null ? "groupchat" : "chat";
            String buddyId = room != null ? room.get("id") : data.userId(jid == null ? "" : jid);
            if (buddyId == null) continue;
            Map<String, String> row = null;
            for (Map<String, String> r : data.table("app_buddy"))
                if (me.equals(r.get("owner_id")) && buddyId.equals(r.get("buddy_id")) && type.equals(r.get("buddy_type"))) row = r;
            if (row == null) {
                row = new LinkedHashMap<>();
                row.put("buddy_id", buddyId);
                row.put("owner_id", me);
                row.put("buddy_type", type);
                row.put("is_star", "0");
                row.put("is_top", "0");
                row.put("is_clean", "0");
                row.put("create_user", me);
                data.insert("app_buddy", row);
            }
            for (String flag : new String[]{"is_star", "is_top", "tags", "is_deleted", "is_clean"}) {
                String v = item.attr(flag);
                if (v == null) continue;
                data.update(row, flag, v);
                if (flag.equals("is_deleted") && v.equals("1")) row.put("deleted_time", XmppServer.now());
                if (flag.equals("is_clean") && v.equals("1")) row.put("clean_time", XmppServer.now());
            }
        }
        server.pushEvent(s.bare, new Xml("event", "sddz:set-buddy").attr("time", since));
        return XmppServer.iqReply(iq, "result");
    }

    /** Replaces the sender's own archived messages by a revoke notice (type normal, xmlns sddz:revoke-message, same id) and sends it live to the owners online. */
    private Xml revoke(XmppServer.Session s, Xml iq, Xml q) {
        Xml item = q.child("item");
        if (item == null || item.attr("id") == null) return XmppServer.iqError(iq, "modify", "400", "bad-request");
        for (String id : item.attr("id").split(",")) {
            Data.Archived a = data.archived(id.trim());
            if (a == null) return XmppServer.iqError(iq, "cancel", "404", "item-not-found");
            String from = a.msg.attr("from");
            String sender = "groupchat".equals(a.msg.attr("type")) ? XmppServer.resource(from) : from;
            if (!s.bare.equals(XmppServer.bare(sender))) return XmppServer.iqError(iq, "auth", "403", "forbidden");
        }
        for (String id : item.attr("id").split(",")) {
            Data.Archived a = data.archived(id.trim());
            Xml notice = new Xml("message", "sddz:revoke-message").attr("type", "normal").attr("id", a.msg.attr("id"))
                    .attr("from", a.msg.attr("from")).attr("to", a.msg.attr("to")).add("body", a.msg.attr("id"));
            data.archive.set(data.archive.indexOf(a), new Data.Archived(notice, a.time, a.owners, a.conversation));
            // live, each owner gets it as a chat from his own account: ChatMessageHandler drops normal
            // messages and applies a revoke only when from and to share his bare JID
            for (String owner : a.owners) for (XmppServer.Session t : server.sessionsOf(owner))
                t.send(notice.copy().attr("type", "chat").attr("from", owner).attr("to", t.full));
        }
        return XmppServer.iqReply(iq, "result");
    }

    private Xml profile(XmppServer.Session s, Xml iq, Xml q) {
        Xml x = q.child("x", "jabber:x:data");
        if (x == null) return XmppServer.iqError(iq, "modify", "400", "bad-request");
        Map<String, String> fields = new LinkedHashMap<>();
        for (Xml f : x.all("field")) fields.put(f.attr("var"), f.childText("value") == null ? "" : f.childText("value"));
        String mobile = fields.get("mobile");
        Map<String, String> same = mobile == null || mobile.isEmpty() ? null : data.row("app_user", "mobile", mobile);
        if (same != null && same != s.user) return XmppServer.iqError(iq, "cancel", "409", "conflict");
        if (fields.containsKey("check")) return XmppServer.iqReply(iq, "result");
        for (String c : new String[]{"name", "mobile", "gender", "tel", "tel_bak", "mobile_bak", "email_bak", "avatar"})
            if (fields.containsKey(c)) data.update(s.user, c, fields.get(c));
        sendEvent(s, new Xml("event", "sddz:user-profile"));
        return XmppServer.iqReply(iq, "result");
    }

    /** Fans the items out to the sender's contacts as presence carrying an sddz:data-notify event. */
    private Xml notify(XmppServer.Session s, Xml iq, Xml q) {
        Xml event = new Xml("event", "sddz:data-notify");
        for (Xml item : q.children) event.add(item.copy());
        sendEvent(s, event);
        return XmppServer.iqReply(iq, "result");
    }

    /** The event pushed from the session manager to the sender's available contacts; his own presence is left alone. */
    private void sendEvent(XmppServer.Session s, Xml event) {
        for (String c : server.contacts(s.bare)) server.pushEvent(c, event);
    }
}
