/*
 * Receives presence and stream callbacks and turns them into presence-cache updates and EventBus
 * posts. A presence with an event child is routed by event.n() to a data-notify, profile, buddy or
 * read-mark event. L and J pass the presence through updatePresenceCache, which either parks it in
 * PresenceCache for an account with no profile or stores a per-platform entry in both
 * PresenceCache and PresenceBatcher. The stream errors conflict and reset clear the signed-in
 * profile, wipe the corp table and post an offline event.
 */
package app.im.handler

import app.database.DatabaseManager
import org.greenrobot.eventbus.EventBus
import app.database.RoomDao
import app.database.UserStore
import app.database.table.CorpTable
import app.presence.PlatformDetector
import app.presence.PresenceBatcher
import app.presence.PresenceCache
import app.util.AppLogger
import app.util.DateUtil
import app.util.PushManager
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.NotifyDataBean
import com.obrorio.well_message.bean.UserPresenceBean
import com.obrorio.well_message.event.AppBuddyChangeEvent
import com.obrorio.well_message.event.DataNotifyEvent
import com.obrorio.well_message.event.ReadAdminEvent
import com.obrorio.well_message.event.SDOnlineEvent
import com.obrorio.well_message.event.UserAdminEvent
import o.a.b.a.a0.c.x.a.e_2
import o.a.b.a.a0.c.x.a.f_2
import o.a.b.a.a0.c.x.a.g_2
import o.a.b.a.a0.c.x.a.h_2
import o.a.b.a.a0.d.c_2
import o.a.b.a.i_2
import o.a.b.a.n_2

/**
 * Presence 事件处理器
 *
 * 委托给 PresenceCache 和 PresenceBatcher 进行状态更新
 */
class PresenceHandler : e_2, g_2,f_2 ,o.a.b.a.g_2.d_2,h_2{
    val logTag = "PresenceHandler"

    override fun E0(
        sessionObject: n_2?,
        stanza: c_2?,
        jid: i_2?,
        show: c_2.a?,
        status: String?,
        priority: Int?
    ) {
        // Only the first event child is examined, and an event.n() value outside the four cases is
        // ignored.
        stanza?.c("event")?.let { event ->
            when (event.n()) {
                "sddz:data-notify" -> {
                    val from = stanza.C().b().toString()
                    val to = stanza.E().b().toString()
                    if (from == to) return
                    // Each child yields one NotifyDataBean from its key and category attributes
                    // and its value. All of them go out in a single DataNotifyEvent, which is
                    // posted even when the event has no children.
                    val notifies = mutableListOf<NotifyDataBean>()
                    event.d().forEach { child ->
                        val key = child.a("key")
                        val category = child.a("category")
                        val data = child.value
                        notifies.add(NotifyDataBean(key, category, data))
                    }
                    EventBus.getDefault().post(DataNotifyEvent(notifies))
                }

                "sddz:user-profile" ->
                    EventBus.getDefault().post(UserAdminEvent())

                // The change set-buddy and the read marks sent: rows changed after the push's time
                "sddz:set-buddy" ->
                    EventBus.getDefault().post(AppBuddyChangeEvent(event.a("time")))

                "sddz:read-message" ->
                    EventBus.getDefault().post(ReadAdminEvent(event.a("time")))
            }
        }
    }

    override fun J(
        sessionObject: n_2?,
        presence: c_2?,
        jid: i_2?,
        nickname: String?
    ) {
        // A jid whose c() equals the room service literal is ignored, so no offline entry is
        // cached for it.
        if (jid?.c() == "muc.im.example") {
            return
        }
        // The nickname fills the status slot and priority is fixed at 0, so the non-null assertion
        // on priority in updatePresenceCache holds on this path.
        updatePresenceCache(jid, c_2.a.offline, nickname, 0)
    }

    override fun L(
        sessionObject: n_2?,
        presenceStanza: c_2?,
        jid: i_2?,
        show: c_2.a?,
        status: String?,
        priority: Int?
    ) {
        if (jid?.c() == "muc.im.example") {
            return
        }
        updatePresenceCache(jid, show, status, priority)
        if (jid != null) {
            // Picks the lookup. A jid whose full text contains the room service literal is checked
            // against RoomDao, and any other jid against UserStore. Example: for a user jid with
            // no profile, takeIf gives null, run returns true, and UserAdminEvent is posted.
            val noUser = jid.toString().contains("muc.im.example")
                .takeIf { it }
                ?.let {
                    val roomJid = jid.b().toString()
                    RoomDao.getRoomByJid(roomJid) == null
                } ?: run {
                val userJid = jid.b().toString()
                UserStore.getProfileByAccount( userJid) == null
            }
            if (noUser) {
                EventBus.getDefault().post(UserAdminEvent())
            }
        }
    }

    override fun R(
        sessionObject: n_2?,
        presenceStanza: c_2?,
        subscribeOption: o.a.b.a.d_2?
    ) {
        AppLogger.i(logTag, "取消订阅:$subscribeOption  Presence：$presenceStanza")
    }

    /**
     * 更新 Presence 状态缓存
     */
    fun updatePresenceCache(
        jid: i_2?,
        show: c_2.a?,
        status: String?,
        priority: Int?
    ) {
        // online is true for any show other than offline. show and priority must be non-null when
        // this is called.
        val presence = UserPresenceBean(
            show != c_2.a.offline,
            show!!,
            status,
            DateUtil.getCurrentTimeString(),
            priority!!
        )

        val user = UserStore.getProfileByAccount( jid!!.b().toString())
        if (user == null) {
            // A presence for an account with no local profile is kept as pending with its jid. It
            // is not dropped, and nothing reaches PresenceBatcher.
            PresenceCache.addPendingPresence(
                jid,
                presence
            )
            return
        }
        val information = HashMap<String, UserPresenceBean>()
        // The map holds one entry keyed by PlatformDetector.detectPlatform(jid), so the cache and
        // the batcher each receive only this platform's presence.
        information[PlatformDetector.detectPlatform(jid)] = presence
        PresenceCache.putPresence(user.id.toInt(), information)
        PresenceBatcher.addPresence(user.id.toInt(), information)
    }

    override fun u(
        sessionObject: n_2?,
        streamError: o.a.b.a.u.h_2?,
        e: Throwable?
    ) {
        // Matches on the string form of streamError, and any other value is ignored. Both cases
        // unbind the push alias while the profile is still held, since the alias comes from its
        // jid. They then clear the profile, delete the corp rows and post SDOnlineEvent(false).
        when (streamError.toString()) {
            "conflict" -> {
                val holder = UserProfileHolder
                holder.userProfile?.let {
                    PushManager.unbindAlias(it.jid!!)
                }
                holder.clearUserProfile()
                DatabaseManager.execSql(CorpTable.deleteSql())
                EventBus.getDefault().post(
                    SDOnlineEvent(
                        false,
                        "你已被另一设备的同一账号挤下线，请核实是否本人操作！"
                    )
                )
            }

            "reset" -> {
                val holder = UserProfileHolder
                holder.userProfile?.let {
                    PushManager.unbindAlias(it.jid!!)
                }
                holder.clearUserProfile()
                DatabaseManager.execSql(CorpTable.deleteSql())
                EventBus.getDefault()
                    .post(SDOnlineEvent(false, "你的密码已修改，请重新登录。并核实是否本人操作！"))
            }
        }
    }
}
