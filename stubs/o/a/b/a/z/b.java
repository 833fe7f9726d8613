// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): xml.Element, an XML node with
// name, attributes, text value and children, as the app reads and builds stanzas.
package o.a.b.a.z;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class b {
    protected String elName;
    protected Map<String, String> elAttrs;
    protected List<b> elChildren;
    protected String elValue;
    protected b elParent;

    public b(String name) {
        this(name, null, null);
    }

    public b(String name, String value, String xmlns) {
        this.elName = name;
        this.elAttrs = new LinkedHashMap<>();
        this.elChildren = new ArrayList<>();
        this.elValue = value;
        if (xmlns != null) elAttrs.put("xmlns", xmlns);
    }

    /** Wraps another element: the new object shares its name, attributes, value and children. */
    protected b(b other) {
        this.elName = other.elName;
        this.elAttrs = other.elAttrs;
        this.elChildren = other.elChildren;
        this.elValue = other.elValue;
        this.elParent = other.elParent;
    }

    public String getName() { return elName; }

    public String getValue() { return elValue; }

    /** getAttribute */
    public String a(String attr) { return elAttrs.get(attr); }

    /** getFirstChild(name) */
    public b c(String childName) {
        synchronized (elChildren) {
            for (b child : elChildren) if (child.elName.equals(childName)) return child;
        }
        return null;
    }

    /** getChildren */
    public List<b> d() {
        synchronized (elChildren) { return new ArrayList<>(elChildren); }
    }

    /** getChildren(name) */
    public List<b> e(String childName) {
        List<b> result = new ArrayList<>();
        for (b child : d()) if (child.elName.equals(childName)) result.add(child);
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
        synchronized (elChildren) { return elChildren.isEmpty() ? null : elChildren.get(0); }
    }

    /** setXMLNS */
    public void h(String xmlns) { j("xmlns", xmlns); }

    /** addChild; returns the child */
    public b i(b child) {
        child.elParent = this;
        synchronized (elChildren) { elChildren.add(child); }
        return child;
    }

    /** setAttribute; a null value removes the attribute */
    public void j(String attr, String v) {
        if (v == null) elAttrs.remove(attr);
        else elAttrs.put(attr, v);
    }

    /** getAsString */
    public String k() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    /** removeChild */
    public void l(b child) {
        synchronized (elChildren) { elChildren.remove(child); }
    }

    /** getXMLNS: own xmlns attribute, else the elParent's */
    public String n() {
        String ns = elAttrs.get("xmlns");
        if (ns == null && elParent != null) return elParent.n();
        return ns;
    }

    /** setValue */
    public void p(String v) { this.elValue = v; }

    /** getChildrenNS(name, xmlns): the first child with that name and namespace */
    public b q(String childName, String xmlns) {
        for (b child : d()) if (child.elName.equals(childName) && xmlns.equals(child.n())) return child;
        return null;
    }

    /** getParent */
    public b r() { return elParent; }

    private void write(StringBuilder sb) {
        sb.append('<').append(elName);
        for (Map.Entry<String, String> en : elAttrs.entrySet()) {
            sb.append(' ').append(en.getKey()).append("=\"").append(escape(en.getValue())).append('"');
        }
        List<b> kids = d();
        if (kids.isEmpty() && (elValue == null || elValue.isEmpty())) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (elValue != null) sb.append(escape(elValue));
        for (b child : kids) child.write(sb);
        sb.append("</").append(elName).append('>');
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
