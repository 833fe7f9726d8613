// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): stanzas.StanzaType.
package o.a.b.a.a0.d;

public enum e_2 {
    chat, error, get, groupchat, headline, normal, probe, result, set, subscribe, subscribed,
    unavailable, unsubscribe, unsubscribed
}
