/*
 * Builds the platform's default trust managers and wraps each X509 one so that a server chain it
 * refuses comes back as XmppFailures.FailureException holding that chain. Any other kind of trust
 * manager is returned unchanged. Client checks and accepted issuers go straight to the system
 * manager.
 */
package app.presence

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trust managers for the XMPP connection: the system's, reporting a refused chain as
 * XmppFailures.FailureException so that CauseFinder can hand the chain to the caller.
 */
object TrustManagerProvider {
    fun getTrustManagers(context: Context): Array<TrustManager> {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's installed trusted certificates.
        factory.init(null as KeyStore?)
        return factory.trustManagers.map { tm ->
            if (tm is X509TrustManager) ChainReportingTrustManager(tm) else tm
        }.toTypedArray()
    }

    private class ChainReportingTrustManager(private val system: X509TrustManager) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) =
            system.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
            try {
                system.checkServerTrusted(chain, authType)
            } catch (e: CertificateException) {
                // Only CertificateException is rewrapped, and the original is kept as the cause;
                // any other exception passes through unchanged.
                throw XmppFailures.FailureException(chain, e)
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
    }
}
