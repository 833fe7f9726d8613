// Stand-in XMPP server for tests and runs by hand: the in-memory state (org tables the app imports,
// users, rooms, members, read marks, buddies, archived messages), loaded from a JSON data file.
package standin.xmpp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/**
 * Data file shape: {"tables": {"app_user": [{column: value, ...}, ...], "app_corp": [...], "app_corp_user": [...],
 * "app_room": [...], "app_room_member": [...], "app_read": [...], "app_buddy": [...]},
 * "messages": [{"id", "from", "to", "type": "chat"|"groupchat", "body", "time": "yyyy-MM-dd HH:mm:ss.SSS"}]}.
 * Column names are those of the app's local tables; every value is kept as text.
 */
public final class Data {
    public static final String[] TABLES = {"app_user", "app_corp", "app_corp_user", "app_room", "app_read", "app_room_member", "app_buddy"};
    static final String DEFAULT_FILE = "stubs/standin/xmpp-data.json";

    final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    final List<Archived> archive = new ArrayList<>();

    /** One archived message: the stanza as a peer would get it, its time and the bare JIDs that may read it. */
    static final class Archived {
        final Xml msg;
        final long time;
        final Set<String> owners;
        final String conversation; // room JID, or for 1:1 the pair "a|b" sorted

        Archived(Xml msg, long time, Set<String> owners, String conversation) {
            this.msg = msg; this.time = time; this.owners = owners; this.conversation = conversation;
        }
    }

    /** Loads the file given, else the system property standin.xmpp.data, else stubs/standin/xmpp-data.json (or ../stubs/...). */
    public static Data load(Path file) {
        Path p = file;
        if (p == null && System.getProperty("standin.xmpp.data") != null) p = Path.of(System.getProperty("standin.xmpp.data"));
        if (p == null) {
            p = Path.of(DEFAULT_FILE);
            if (!Files.exists(p)) p = Path.of("..").resolve(DEFAULT_FILE);
        }
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            return parse(r);
        } catch (IOException e) {
            throw new IllegalStateException("XMPP stand-in data file not found: " + p, e);
        }
    }

    public static Data parse(Reader r) {
        Data d = new Data();
        JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
        for (String t : TABLES) d.tables.put(t, new ArrayList<>());
        JsonObject tables = root.getAsJsonObject("tables");
        for (String t : tables.keySet()) {
            List<Map<String, String>> rows = d.tables.computeIfAbsent(t, k -> new ArrayList<>());
            for (JsonElement row : tables.getAsJsonArray(t)) {
                Map<String, String> m = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> c : row.getAsJsonObject().entrySet())
                    m.put(c.getKey(), c.getValue().isJsonNull() ? "null" : c.getValue().getAsString());
                rows.add(m);
            }
        }
        if (root.has("messages")) {
            for (JsonElement e : root.getAsJsonArray("messages")) {
                JsonObject o = e.getAsJsonObject();
                Xml m = new Xml("message").attr("id", o.get("id").getAsString()).attr("type", o.get("type").getAsString())
                        .attr("from", o.get("from").getAsString()).attr("to", o.get("to").getAsString()).add("body", o.get("body").getAsString());
                long time = Sddz.parseTime(o.get("time").getAsString());
                String from = XmppServer.bare(m.attr("from")), to = XmppServer.bare(m.attr("to"));
                if ("groupchat".equals(m.attr("type"))) d.archiveRoom(m, from, time);
                else d.archive(m, from, to, time);
            }
        }
        return d;
    }

    /** The live rows of a table (same names as the app's local tables). */
    public List<Map<String, String>> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    public Map<String, String> row(String table, String column, String value) {
        if (value == null) return null;
        for (Map<String, String> r : table(table)) if (value.equals(r.get(column))) return r;
        return null;
    }

    public Map<String, String> userById(String id) { return row("app_user", "id", id); }

    public Map<String, String> userByJid(String bare) { return row("app_user", "jid", bare); }

    /** By account name, or by the localpart of the JID. */
    public Map<String, String> userByAccount(String account) {
        Map<String, String> u = row("app_user", "account", account);
        if (u != null) return u;
        for (Map<String, String> r : table("app_user")) {
            String jid = r.get("jid");
            if (jid != null && (jid.equals(account) || jid.startsWith(account + "@"))) return r;
        }
        return null;
    }

    /** A user id given as an id or as a bare JID. */
    String userId(String idOrJid) {
        if (userById(idOrJid) != null) return idOrJid;
        Map<String, String> u = userByJid(XmppServer.bare(idOrJid));
        return u == null ? null : u.get("id");
    }

    void update(Map<String, String> row, String column, String value) {
        row.put(column, value);
        row.put("update_time", XmppServer.now());
    }

    /** Adds a row stamped with create/update times; id = max id + 1 when the table has numeric ids. */
    Map<String, String> insert(String table, Map<String, String> row) {
        if (!row.containsKey("id")) {
            long max = 0;
            for (Map<String, String> r : table(table)) try { max = Math.max(max, Long.parseLong(r.get("id"))); } catch (RuntimeException ignored) { }
            row.put("id", String.valueOf(max + 1));
        }
        String now = XmppServer.now();
        row.putIfAbsent("create_time", now);
        row.put("update_time", now);
        row.putIfAbsent("is_deleted", "0");
        table(table).add(row);
        return row;
    }

    /** "account", "mobile" or "email" when a registration would duplicate an existing user, else null. */
    String registrationClash(String username, String mobile, String email) {
        if (userByAccount(username) != null) return "account";
        if (mobile != null && !mobile.isEmpty() && row("app_user", "mobile", mobile) != null) return "mobile";
        if (email != null && !email.isEmpty() && row("app_user", "email", email) != null) return "email";
        return null;
    }

    void addUser(String account, String password, String jid, Map<String, String> fields) {
        Map<String, String> u = new LinkedHashMap<>();
        u.put("name", fields.getOrDefault("name", account));
        u.put("account", account);
        u.put("jid", jid);
        u.put("password", password);
        for (String c : new String[]{"mobile", "email", "tel", "gender", "id_card", "mobile_bak", "tel_bak", "email_bak"})
            if (fields.get(c) != null) u.put(c, fields.get(c));
        insert("app_user", u);
        String corp = fields.get("corp_id");
        if (corp != null && !corp.isEmpty()) {
            Map<String, String> cu = new LinkedHashMap<>();
            cu.put("user_id", u.get("id"));
            cu.put("corp_id", corp);
            cu.put("position", fields.getOrDefault("position", ""));
            cu.put("is_primary", "1");
            insert("app_corp_user", cu);
        }
    }

    void archive(Xml m, String fromBare, String toBare) { archive(m, fromBare, toBare, System.currentTimeMillis()); }

    void archive(Xml m, String fromBare, String toBare, long time) {
        Xml a = m.copy().attr("from", fromBare).attr("to", toBare);
        a.children.removeIf(c -> !c.name.equals("body") && !c.name.equals("subject"));
        Set<String> owners = new LinkedHashSet<>(List.of(fromBare, toBare));
        String conv = fromBare.compareTo(toBare) < 0 ? fromBare + "|" + toBare : toBare + "|" + fromBare;
        archive.add(new Archived(a, time, owners, conv));
    }

    /** A room message as occupants get it (from room/sender-bare); readable by the room's members. */
    void archiveRoom(Xml m, String roomJid, long time) {
        Xml a = m.copy().attr("to", null);
        a.children.removeIf(c -> !c.name.equals("body") && !c.name.equals("subject"));
        Set<String> owners = new LinkedHashSet<>();
        Map<String, String> room = row("app_room", "jid", roomJid);
        if (room != null) for (Map<String, String> mem : table("app_room_member")) {
            if (!room.get("id").equals(mem.get("room_id")) || "1".equals(mem.get("is_deleted"))) continue;
            Map<String, String> u = userById(mem.get("user_id"));
            if (u != null) owners.add(u.get("jid"));
        }
        archive.add(new Archived(a, time, owners, roomJid));
    }

    Archived archived(String id) {
        for (Archived a : archive) if (id.equals(a.msg.attr("id"))) return a;
        return null;
    }
}
