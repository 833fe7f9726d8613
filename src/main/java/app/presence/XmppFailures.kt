package app.presence

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

/**
 * Failures of the XMPP connection that callers report by kind.
 */
object XmppFailures {
    /** The server's certificate was not trusted; [chain] is what the server presented. */
    class FailureException(val chain: Array<X509Certificate>?, cause: Throwable?) :
        CertificateException("untrusted server certificate", cause)
}
