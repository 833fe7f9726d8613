/*
 * Callback pair reporting success or error, each with the session object.
 */
package app.presence

import o.a.b.a.n_2

interface StanzaListener {
    fun onSuccess(sessionObject: n_2);

    fun onError(sessionObject: n_2);
}
