// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): xmpp.utils.DateTimeFormat,
// XEP-0082 timestamps.
package o.a.b.a.a0.f;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class a {
    /** format: UTC with milliseconds */
    public String a(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** parse: "2024-05-01T10:00:00[.SSS](Z|+hh:mm)" or the legacy "20240501T10:00:00"; null if unreadable */
    public Date b(String s) {
        if (s == null) return null;
        String t = s.trim();
        try {
            if (t.length() >= 17 && t.charAt(8) == 'T') {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(t.substring(0, 17));
            }
            String zone = "+00:00";
            if (t.endsWith("Z")) {
                t = t.substring(0, t.length() - 1);
            } else if (t.length() > 19 && (t.charAt(t.length() - 6) == '+' || t.charAt(t.length() - 6) == '-')) {
                zone = t.substring(t.length() - 6);
                t = t.substring(0, t.length() - 6);
            }
            int millis = 0;
            int dot = t.indexOf('.');
            if (dot >= 0) {
                String frac = (t.substring(dot + 1) + "000").substring(0, 3);
                millis = Integer.parseInt(frac);
                t = t.substring(0, dot);
            }
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            Date d = f.parse(t + zone);
            return new Date(d.getTime() + millis);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }
}
