// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): UIDGenerator, stanza ids.
package o.a.b.a;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public final class o_2 {
    private static final String PREFIX = Long.toString(new Random().nextInt(Integer.MAX_VALUE), 36);
    private static final AtomicLong COUNTER = new AtomicLong();

    private o_2() {}

    /** next */
    public static String a() { return PREFIX + Long.toString(COUNTER.incrementAndGet(), 36); }
}
