// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): xml.Element, an XML node with
// name, attributes, text value and children, as the app reads and builds stanzas.
package o.a.b.a.z;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class b {
    protected String name;
    protected Map<String, String> attrs;
    protected List<b> children;
    protected String value;
    protected b parent;

    public b(String name) {
        this(name, null, null);
    }

    public b(String name, String value, String xmlns) {
        this.name = name;
        this.attrs = new LinkedHashMap<>();
        this.children = new ArrayList<>();
        this.value = value;
        if (xmlns != null) attrs.put("xmlns", xmlns);
    }

    /** Wraps another element: the new object shares its name, attributes, value and children. */
    protected b(b other) {
        this.name = other.name;
        this.attrs = other.attrs;
        this.children = other.children;
        this.value = other.value;
        this.parent = other.parent;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    /** getAttribute */
    public String a(String attr) { return attrs.get(attr); }

    /** getFirstChild(name) */
    public b c(String childName) {
        synchronized (children) {
            for (b child : children) if (child.name.equals(childName)) return child;
        }
        return null;
    }

    /** getChildren */
    public List<b> d() {
        synchronized (children) { return new ArrayList<>(children); }
    }

    /** getChildren(name) */
    public List<b> e(String childName) {
        List<b> result = new ArrayList<>();
        for (b child : d()) if (child.name.equals(childName)) result.add(child);
        return result;
    }

    /** getChildrenNS(xmlns) */
    public List<b> f(String xmlns) {
        List<b> result = new ArrayList<>();
        for (b child : d()) if (xmlns.equals(child.n())) result.add(child);
        return result;
    }

    /** getFirstChild */
    public b g() {
        synchronized (children) { return children.isEmpty() ? null : children.get(0); }
    }

    /** setXMLNS */
    public void h(String xmlns) { j("xmlns", xmlns); }

    /** addChild; returns the child */
    public b i(b child) {
        child.parent = this;
        synchronized (children) { children.add(child); }
        return child;
    }

    /** setAttribute; a null value removes the attribute */
    public void j(String attr, String v) {
        if (v == null) attrs.remove(attr);
        else attrs.put(attr, v);
    }

    /** getAsString */
    public String k() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    /** removeChild */
    public void l(b child) {
        synchronized (children) { children.remove(child); }
    }

    /** getXMLNS: own xmlns attribute, else the parent's */
    public String n() {
        String ns = attrs.get("xmlns");
        if (ns == null && parent != null) return parent.n();
        return ns;
    }

    /** setValue */
    public void p(String v) { this.value = v; }

    /** getChildrenNS(name, xmlns): the first child with that name and namespace */
    public b q(String childName, String xmlns) {
        for (b child : d()) if (child.name.equals(childName) && xmlns.equals(child.n())) return child;
        return null;
    }

    /** getParent */
    public b r() { return parent; }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> en : attrs.entrySet()) {
            sb.append(' ').append(en.getKey()).append("=\"").append(escape(en.getValue())).append('"');
        }
        List<b> kids = d();
        if (kids.isEmpty() && (value == null || value.isEmpty())) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (value != null) sb.append(escape(value));
        for (b child : kids) child.write(sb);
        sb.append("</").append(name).append('>');
    }

    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() { return k(); }
}
