/*
 * Builds the presence stanza sent for the user's own status. The chosen status number comes from
 * Hawk: "auto_presence" if stored, otherwise "presence", otherwise 20. The number selects the show
 * value, the status text and a value taken from a PrioritiesEntity stored on the session under
 * "CUSTOM_PRIORITIES_ENTITY_KEY", or from a new default entity when none is stored.
 */
package app.im.handler

import android.util.Log
import com.orhanobut.hawk.Hawk
import com.obrorio.well_message.bean.PrioritiesEntity
import o.a.b.a.n_2

/** Factory for creating own presence */
class OwnPresenceFactory : o.a.b.a.a0.c.x.a.i_2 {

    override fun a(sessionObject: n_2): o.a.b.a.a0.d.c_2 {
        try {
            val newPresence = o.a.b.a.a0.d.c_2.L()
            // Example: with neither key stored, defaultPresence and onlineStatus are both 20, so
            // the online branch runs; a stored "presence" of 5 with no "auto_presence" selects the
            // dnd branch.
            val defaultPresence = Hawk.get("presence", 20)
            var onlineStatus = Hawk.get("auto_presence", defaultPresence)
            var entity = sessionObject.a("CUSTOM_PRIORITIES_ENTITY_KEY") as PrioritiesEntity?
            if (entity == null) {
                entity = PrioritiesEntity()
            }

            Log.d("OwnPresenceFactoryImpl", "Before presence send. defaultPresence=$defaultPresence; presenceId=$onlineStatus")
            // Only 0, 5, 10, 15, 20 and 25 change the stanza; 0 calls K with unavailable and sets
            // nothing from the entity, and each other listed value sets Q, R and S together.
            when (onlineStatus) {
                0 -> newPresence.K(o.a.b.a.a0.d.e_2.unavailable)
                5 -> {
                    newPresence.Q(entity.dnd)
                    newPresence.R(o.a.b.a.a0.d.c_2.a.dnd)
                    newPresence.S("dnd")
                }
                10 -> {
                    newPresence.Q(entity.xa)
                    newPresence.R(o.a.b.a.a0.d.c_2.a.xa)
                    newPresence.S("xa")
                }
                15 -> {
                    newPresence.Q(entity.away)
                    newPresence.R(o.a.b.a.a0.d.c_2.a.away)
                    newPresence.S("away")
                }
                20 -> {
                    newPresence.Q(entity.online)
                    newPresence.R(o.a.b.a.a0.d.c_2.a.online)
                    newPresence.S("chat")
                }
                // Both 20 and 25 set the status text "chat"; they differ only in the entity field
                // and the R value.
                25 -> {
                    newPresence.Q(entity.chat)
                    newPresence.R(o.a.b.a.a0.d.c_2.a.chat)
                    newPresence.S("chat")
                }
                else -> {
                }
            }

            // Any other stored number falls through the empty else, returning the stanza as
            // created by L() with none of these fields set.
            return newPresence
        } catch (e: o.a.b.a.x.a) {
            // The checked library exception is wrapped so callers of this factory receive an
            // unchecked RuntimeException.
            throw RuntimeException(e)
        }
    }
}
