/*
 * Builds the element fragments used for multi-user chat administration and delivery rules, and
 * runs base-data syncs with the session manager. Each send*Query method puts one field per table
 * name into a submit form. Each field's value is that table's last-update marker from UserStore,
 * and the form goes to sendDataQuery. That method addresses the request to sessionManagerJid and
 * raises busy. On reply it groups the returned rows by table, imports them with DatabaseManager,
 * clears RoomDao's cache and calls the delegate. Every exit path of a send lowers busy again.
 */
package app.presence

import app.database.DatabaseManager
import app.database.RoomDao
import app.database.UserStore
import app.database.table.BuddyTable
import app.database.table.CorpTable
import app.database.table.CorpUserTable
import app.database.table.ReadTable
import app.database.table.RoomMemberTable
import app.database.table.RoomTable
import app.database.table.UserTable
import app.util.AppLogger
import app.util.ListUtils
import com.obrorio.well_message.bean.BasicsTableBean
import o.a.b.a.a0.b.f_2
import o.a.b.a.a0.b.n_2
import o.a.b.a.a0.d.e_2
import o.a.b.a.c_2
import o.a.b.a.i_2
import o.a.b.a.z.b
import o.a.b.a.z.d_2

object IqRequests {
    /**
     * Read through isBusy; volatile so a write made on one thread is seen by readers on others.
     */
    @Volatile private var busy = false;
    /**
     * JvmName keeps the property getter's JVM name from clashing with getSessionManagerJid()
     * below.
     */
    @get:JvmName("sessionManagerJid") val sessionManagerJid = "sess-man@chat.example";

    val isBusy: Boolean
        get() = busy;

    fun getSessionManagerJid() = sessionManagerJid;

    fun buildDestroy(): b {
        return d_2.a("destroy");
    }

    /**
     * buildMember and buildNone call this with the affiliation strings member and none.
     */
    fun buildItem(affiliation: String, jid: String): b {
        val item = d_2.a("item");
        item.j("affiliation", affiliation);
        item.j("jid", jid);
        return item;
    }

    fun buildMember(jid: String): b {
        return buildItem("member", jid);
    }

    fun buildNone(jid: String): b {
        return buildItem("none", jid);
    }

    fun adminQuery(): b {
        return buildQuery("http://jabber.org/protocol/muc#admin");
    }

    fun ownerQuery(): b {
        return buildQuery("http://jabber.org/protocol/muc#owner");
    }

    /**
     * A null xmlns leaves the query without a namespace set.
     */
    fun buildQuery(xmlns: String?): b {
        val query = d_2.a("query");
        if (xmlns != null) {
            query.h(xmlns);
        }
        return query;
    }

    /**
     * Two notify rules on deliver, one for value stored and one for direct, so a notification is
     * asked for whether the message is stored or delivered directly.
     */
    fun buildAmp(): b {
        val amp = d_2.b("amp", null, "http://jabber.org/protocol/amp");
        amp.j("per-hop", "true");
        val rule1 = d_2.a("rule");
        rule1.j("action", "notify");
        rule1.j("condition", "deliver");
        rule1.j("value", "stored");
        val rule2 = d_2.a("rule");
        rule2.j("action", "notify");
        rule2.j("condition", "deliver");
        rule2.j("value", "direct");
        amp.i(rule1);
        amp.i(rule2);
        return amp;
    }

    fun buildReceipts(): b {
        return d_2.b("request", null, "urn:xmpp:receipts");
    }

    /**
     * force goes to all seven UserStore marker calls; the narrower queries below call the markers
     * without it.
     */
    fun sendAllRequests(jaxmpp: o.a.a.b, delegate: DataFormResponseHandler?, force: Boolean) {
        val dataForm = f_2(n_2.submit);
        dataForm.A(UserTable.tableName, UserStore.userLastUpdate(force));
        dataForm.A(CorpTable.tableName, UserStore.deptLastUpdate(force));
        dataForm.A(CorpUserTable.tableName, UserStore.corpUserLastUpdate(force));
        dataForm.A(RoomTable.tableName, UserStore.roomLastUpdate(force));
        dataForm.A(ReadTable.tableName, UserStore.readLastUpdate(force));
        dataForm.A(RoomMemberTable.tableName, UserStore.roomMemberLastUpdate(force));
        dataForm.A(BuddyTable.tableName, UserStore.buddyLastUpdate(force));
        sendDataQuery(jaxmpp, delegate, dataForm);
    }

    fun sendBuddyQuery(jaxmpp: o.a.a.b, delegate: DataFormResponseHandler?) {
        val dataForm = f_2(n_2.submit);
        dataForm.A(BuddyTable.tableName, UserStore.buddyLastUpdate());
        sendDataQuery(jaxmpp, delegate, dataForm);
    }

    fun sendDataQuery(jaxmpp: o.a.a.b, delegate: DataFormResponseHandler?, data: f_2) {
        val sjid = i_2.f(sessionManagerJid);
        // Raised before sending; the catch below lowers it if the send throws.
        busy = true;
        val iq = o.a.b.a.a0.d.d_2.z();
        iq.K(e_2.get);
        iq.J(sjid);
        val query = d_2.a("query");
        query.h("sddz:newdataxml");
        query.i(data);
        iq.i(query);
        AppLogger.log(iq.toString());
        try {
            jaxmpp.u(iq, object : c_2 {
                override fun a(stanza: o.a.b.a.a0.d.d_2?) {
                    // Start time for the import-duration log line below.
                    val time = System.currentTimeMillis();
                    busy = false;
                    //解析
                    val query = (stanza as o.a.b.a.a0.d.a).M();
                    val formArr: List<b>? = query?.g()?.d();
                    AppLogger.log("获取信息成功基础数据写库耗时field个数" + formArr?.size);
                    val dataList: MutableList<BasicsTableBean> = mutableListOf();
                    //一张表可能有多个field,合并至一个field里
                    val tmpFm: MutableMap<String, MutableList<b>> = LinkedHashMap();
                    val tableNames: MutableSet<String> = HashSet();
                    if (ListUtils.isNotEmpty(formArr)) {
                        formArr!!.forEach {
                            val tableName = it.a("var");
                            val elData = it.e("data");
                            val data = tmpFm[tableName];
                            if (ListUtils.isNotEmpty(data)) {
                                data!!.addAll(elData);
                            } else {
                                tmpFm[tableName] = elData;
                                tableNames.add(tableName);
                            }
                        }
                    }
                    // tableNames is a HashSet, so tables are imported in no fixed order, whatever
                    // the reply order was. A table with no rows still yields a bean with an empty
                    // dataList.
                    tableNames.forEach {
                        val basicTableBean = BasicsTableBean();
                        basicTableBean.tableName = it;
                        val tableData = tmpFm[it];
                        val tableDataValue = mutableListOf<Map<String, Any>>();
                        basicTableBean.dataList = tableDataValue;
                        if (ListUtils.isNotEmpty(tableData)) {
                            //每条数据data对应多个设置项
                            tableData!!.forEach {
                                val map: MutableMap<String, Any> = LinkedHashMap();
                                it.d().forEach {
                                    // Null values become empty strings; a repeated child name
                                    // keeps the last value.
                                    map[it.name] = it.value ?: "";
                                }
                                tableDataValue.add(map);
                            }
                        }
                        dataList.add(basicTableBean);
                    }
                    DatabaseManager.importBasicsData(dataList);
                    AppLogger.log("获取信息成功基础数据写库耗时" + (System.currentTimeMillis() - time));

                    // Cleared after the import so later RoomDao reads don't return rows cached
                    // before it.
                    RoomDao.clearCache();
                    // Success reaches the delegate only after the data is written, with all
                    // arguments null.
                    delegate?.onResult(null, null, null, null);
                }

                override fun b(stanza: o.a.b.a.a0.d.d_2?, error: o.a.b.a.q.a?) {
                    AppLogger.log("获取信息失败：" + error?.toString());
                    busy = false;
                    delegate?.b(stanza, error);
                }

                // Timeout path; like the error path it lowers busy before notifying.
                override fun c() {
                    AppLogger.log("获取信息超时");
                    busy = false;
                    delegate?.c();
                }
            });
        } catch (e: o.a.b.a.x.a) {
            busy = false;
            e.printStackTrace();
            delegate?.b(null, null);
        }
    }

    /**
     * Room and room-member tables only.
     */
    fun sendRoomQuery(jaxmpp: o.a.a.b, delegate: DataFormResponseHandler?) {
        val dataForm = f_2(n_2.submit);
        dataForm.A(RoomTable.tableName, UserStore.roomLastUpdate());
        dataForm.A(RoomMemberTable.tableName, UserStore.roomMemberLastUpdate());
        sendDataQuery(jaxmpp, delegate, dataForm);
    }

    fun sendReadQuery(jaxmpp: o.a.a.b, delegate: DataFormResponseHandler?) {
        val dataForm = f_2(n_2.submit);
        dataForm.A(ReadTable.tableName, UserStore.readLastUpdate());
        sendDataQuery(jaxmpp, delegate, dataForm);
    }

    /**
     * User and corp-user tables, with markers fetched without force.
     */
    fun sendSyncQuery(jaxmpp: o.a.a.b, delegate: DataFormResponseHandler?) {
        val dataForm = f_2(n_2.submit);
        dataForm.A(UserTable.tableName, UserStore.userLastUpdate());
        dataForm.A(CorpUserTable.tableName, UserStore.corpUserLastUpdate());
        sendDataQuery(jaxmpp, delegate, dataForm);
    }
}
