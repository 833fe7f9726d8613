// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): eventbus.Event, the base of
// every event class handlers register for; c(handler) hands the event to one handler.
package o.a.b.a.w;

public abstract class b<H> {
    protected final o.a.b.a.n_2 sessionObject;

    protected b(o.a.b.a.n_2 sessionObject) { this.sessionObject = sessionObject; }

    protected abstract void c(H handler) throws Exception;
}
