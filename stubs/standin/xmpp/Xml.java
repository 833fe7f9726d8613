// Stand-in XMPP server for tests and runs by hand: a small XML element and an incremental parser for
// an XMPP stream (no DTDs, no processing instructions beyond the declaration).
package standin.xmpp;

import java.io.*;
import java.util.*;

public final class Xml {
    public final String name;
    public final Map<String, String> attrs = new LinkedHashMap<>();
    public final List<Xml> children = new ArrayList<>();
    public String text = "";
    Xml parent;

    public Xml(String name) { this.name = name; }

    public Xml(String name, String xmlns) {
        this(name);
        if (xmlns != null) attrs.put("xmlns", xmlns);
    }

    public String attr(String k) { return attrs.get(k); }

    public Xml attr(String k, String v) {
        if (v == null) attrs.remove(k); else attrs.put(k, v);
        return this;
    }

    /** Namespace in effect (own xmlns or the nearest parent's). */
    public String ns() {
        // Only plain xmlns attributes are consulted. A prefixed name such as stream:features keeps
        // its prefix as part of name, and the prefix is never resolved. A namespace-aware XML
        // parser would instead map such prefixes through xmlns:prefix declarations.
        for (Xml e = this; e != null; e = e.parent) if (e.attrs.containsKey("xmlns")) return e.attrs.get("xmlns");
        return null;
    }

    public Xml add(Xml c) { c.parent = this; children.add(c); return this; }

    public Xml add(String name, String text) { Xml c = new Xml(name); c.text = text == null ? "" : text; return add(c); }

    public Xml text(String t) { text = t == null ? "" : t; return this; }

    public Xml child(String name) {
        for (Xml c : children) if (c.name.equals(name)) return c;
        return null;
    }

    public Xml child(String name, String ns) {
        for (Xml c : children) if (c.name.equals(name) && ns.equals(c.ns())) return c;
        return null;
    }

    public List<Xml> all(String name) {
        List<Xml> r = new ArrayList<>();
        for (Xml c : children) if (c.name.equals(name)) r.add(c);
        return r;
    }

    public String childText(String name) { Xml c = child(name); return c == null ? null : c.text; }

    /** Deep copy without the parent link. */
    public Xml copy() {
        Xml x = new Xml(name);
        x.attrs.putAll(attrs);
        x.text = text;
        // an inherited namespace is written on the copy so it survives being moved
        if (!attrs.containsKey("xmlns") && parent != null && ns() != null) x.attrs.put("xmlns", ns());
        for (Xml c : children) x.add(c.copy());
        return x;
    }

    @Override public String toString() { StringBuilder sb = new StringBuilder(); write(sb, null); return sb.toString(); }

    private void write(StringBuilder sb, String parentNs) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            if (a.getKey().equals("xmlns") && a.getValue().equals(parentNs)) continue;
            sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
        }
        if (children.isEmpty() && text.isEmpty()) { sb.append("/>"); return; }
        sb.append('>').append(esc(text));
        String myNs = attrs.containsKey("xmlns") ? attrs.get("xmlns") : parentNs;
        for (Xml c : children) c.write(sb, myNs);
        sb.append("</").append(name).append('>');
    }

    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unesc(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int semi = ch == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) { sb.append(ch); continue; }
            String ent = s.substring(i + 1, semi);
            switch (ent) {
                case "lt" -> sb.append('<');
                case "gt" -> sb.append('>');
                case "amp" -> sb.append('&');
                case "quot" -> sb.append('"');
                case "apos" -> sb.append('\'');
                default -> {
                    // An unknown named entity such as &nbsp; is kept here as literal text. Under
                    // XML 1.0, a reference to an undeclared entity is a well-formedness error that
                    // a conforming parser rejects.
                    if (ent.startsWith("#x")) sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
                    else if (ent.startsWith("#")) sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
                    else sb.append('&').append(ent).append(';');
                }
            }
            i = semi;
        }
        return sb.toString();
    }

    /** Reads one XMPP stream: the stream header (returned by next() with no children, open) and then top-level stanzas. */
    public static final class StreamReader {
        private final Reader in;
        private int peeked = -2;

        public StreamReader(Reader in) { this.in = in; }

        private int read() throws IOException {
            if (peeked != -2) { int p = peeked; peeked = -2; return p; }
            return in.read();
        }

        private int peek() throws IOException { if (peeked == -2) peeked = in.read(); return peeked; }

        private int must() throws IOException {
            int c = read();
            if (c < 0) throw new IOException("stream closed");
            return c;
        }

        /**
         * Next event: a stream header (name "stream:stream", returned as soon as its start tag is read), the
         * closing of the stream (name "/stream:stream"), or a complete top-level stanza. Null at end of input.
         */
        public Xml next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) return null;
                if (c != '<') continue; // whitespace keep-alive between stanzas
                int n = peek();
                if (n == '?' || n == '!') { skipTo('>'); continue; }
                if (n == '/') { read(); return new Xml("/" + readUntil('>').trim()); }
                Xml e = readStartTag();
                if (e.name.equals("stream:stream") || e.attrs.containsKey("/")) { e.attrs.remove("/"); return e; }
                readContent(e);
                return e;
            }
        }

        private void skipTo(char end) throws IOException { while (must() != end) { } }

        private String readUntil(char end) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = must()) != end) sb.append((char) c);
            return sb.toString();
        }

        // reads after '<' up to '>'; a self-closed tag is marked with the attribute "/"
        private Xml readStartTag() throws IOException {
            StringBuilder sb = new StringBuilder();
            char quote = 0;
            while (true) {
                char c = (char) must();
                if (quote != 0) { if (c == quote) quote = 0; sb.append(c); continue; }
                if (c == '"' || c == '\'') { quote = c; sb.append(c); continue; }
                if (c == '>') break;
                sb.append(c);
            }
            String s = sb.toString().trim();
            boolean closed = s.endsWith("/");
            if (closed) s = s.substring(0, s.length() - 1).trim();
            int i = 0;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++;
            Xml e = new Xml(s.substring(0, i));
            while (i < s.length()) {
                while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
                int eq = s.indexOf('=', i);
                if (eq < 0) break;
                String key = s.substring(i, eq).trim();
                int q = eq + 1;
                while (Character.isWhitespace(s.charAt(q))) q++;
                char qc = s.charAt(q);
                int endQ = s.indexOf(qc, q + 1);
                e.attrs.put(key, unesc(s.substring(q + 1, endQ)));
                i = endQ + 1;
            }
            if (closed) e.attrs.put("/", "");
            return e;
        }

        private void readContent(Xml e) throws IOException {
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = must();
                if (c != '<') { text.append((char) c); continue; }
                int n = peek();
                if (n == '/') { readUntil('>'); break; }
                if (n == '!') {
                    read();
                    String rest = readUntil('>');
                    if (rest.startsWith("[CDATA[")) {
                        StringBuilder cd = new StringBuilder(rest);
                        while (!cd.toString().endsWith("]]")) cd.append('>').append(readUntil('>'));
                        text.append(Xml.esc(cd.substring(7, cd.length() - 2)));
                    }
                    continue;
                }
                Xml child = readStartTag();
                boolean closed = child.attrs.remove("/") != null;
                e.add(child);
                if (!closed) readContent(child);
            }
            // All text of an element, including text that falls between its children, is joined
            // into this one string. Whitespace-only text is dropped when the element has children.
            // A DOM-style XML parser instead keeps each text node, with its whitespace, in its own
            // place among the child elements.
            e.text = unesc(text.toString().trim().isEmpty() && !e.children.isEmpty() ? "" : text.toString());
        }
    }
}
