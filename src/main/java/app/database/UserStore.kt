/*
 * Reads and writes the local SQLite records for users, login accounts, corp memberships, the corp
 * tree and a per-user key-value table, getting the database from DatabaseManager on every call.
 * Profile rows go from SQL joins through readProfiles into UserProfile objects. getProfileById and
 * getProfileByAccount keep those objects in profileCache so repeat lookups skip the query; only
 * evictProfile, clearCache and LRU eviction remove entries, and nothing here refreshes them. Most
 * methods return null, -1 or an empty list when the database is unavailable or a read fails.
 */
package app.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import android.util.LruCache
import app.database.table.BuddyTable
import app.database.table.CorpTable
import app.database.table.CorpUserTable
import app.database.table.KvTable
import app.database.table.LoginUserTable
import app.database.table.ReadTable
import app.database.table.RoomMemberTable
import app.database.table.RoomTable
import app.database.table.UserTable
import app.util.DateUtil
import com.google.gson.GsonBuilder
import com.obrorio.well_message.bean.CorpBean
import com.obrorio.well_message.bean.CorpUserBean
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.bean.KeyValueBean
import com.obrorio.well_message.bean.UserProfile
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A singleton, so profileCache is shared by every caller in the process; android.util.LruCache
 * synchronizes its own get, put and remove.
 */
object UserStore {
    /**
     * LruCache without a sizeOf override counts entries, so the limit is 10*1024*1024 profiles,
     * not bytes. One profile can be stored under several keys: its id string and every account
     * string that getProfileByAccount was called with.
     */
    val profileCache: LruCache<String, UserProfile> = LruCache(10 * 1024 * 1024)

    /**
     * Each *LastUpdate wrapper only passes its table name to lastUpdateTime. deptLastUpdate is the
     * only one with no default for ignore, so its callers must pass the flag.
     */
    fun buddyLastUpdate(ignore: Boolean = false): String {
        return lastUpdateTime(BuddyTable.getTableName(), ignore)
    }

    fun deptLastUpdate(ignore: Boolean): String {
        return lastUpdateTime(CorpTable.getTableName(), ignore)
    }

    fun corpUserLastUpdate(ignore: Boolean = false): String {
        return lastUpdateTime(CorpUserTable.getTableName(), ignore)
    }

    fun readLastUpdate(ignore: Boolean = false): String {
        return lastUpdateTime(ReadTable.getTableName(), ignore)
    }

    fun roomLastUpdate(ignore: Boolean = false): String {
        return lastUpdateTime(RoomTable.getTableName(), ignore)
    }

    fun roomMemberLastUpdate(ignore: Boolean = false): String {
        return lastUpdateTime(RoomMemberTable.getTableName(), ignore)
    }

    fun userLastUpdate(ignore: Boolean = false): String {
        return lastUpdateTime(UserTable.getTableName(), ignore)
    }

    /**
     * Gives the newest update_time of the table, reformatted as "yyyy-MM-dd HH:mm:ss SSS". The
     * fixed fallback string is returned when ignore is true, when there is no database, when the
     * table has no rows, or when the query, parse or format throws.
     */
    fun lastUpdateTime(tableName: String, ignore: Boolean): String =
        if (ignore) {
            "2020-07-27 00:00:00 000"
        } else {
            val db = DatabaseManager.getInstance().getDatabase()
            if (db != null) {
                try {


                    // Sorting descending puts the newest value first. SQLite sorts NULL below
                    // every value, so rows with a NULL update_time come last and are only read if
                    // every row is NULL.
                    db.query(
                        tableName,
                        arrayOf(
                            "update_time"
                        ),
                        null,
                        null as Array<String>?,
                        null,
                        null,
                        "update_time desc"
                    ).use {
                        if (it.moveToFirst()) {
                            // The stored text is parsed into a timestamp and then formatted again
                            // with the default locale. A value that cannot be parsed throws into
                            // the catch below and yields the fallback.
                            DateUtil.instance.formatTime(DateUtil.instance.parseTimestamp(it.getString(0)), SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.getDefault()))
                        } else {
                            "2020-07-27 00:00:00 000"
                        }
                    }
                } catch (e: Exception) {
                    "2020-07-27 00:00:00 000"
                }
            } else {
                "2020-07-27 00:00:00 000"
            }
        }

    /**
     * A null id returns null without touching the cache. The key is the decimal string, so id 42
     * is cached as "42". A miss that finds no row is not stored, so an unknown id is queried again
     * on every call.
     */
    fun getProfileById(id: Int?): UserProfile? {
        if (id == null) return null
        var profile = profileCache.get(id.toString())
        if (profile == null) {
            profile = queryProfileById(id.toString())
            if (profile != null) {
                profileCache.put(id.toString(), profile)
            }
        }

        return profile
    }

    /**
     * The key is the raw argument. queryProfileByAccount matches mobile, account, email or jid, so
     * "alice" and a mobile number can each hold their own cached copy of the same profile.
     */
    fun getProfileByAccount(account: String?): UserProfile? {
        if (account == null) return null
        var profile = profileCache.get(account)
        if (profile == null) {
            profile = queryProfileByAccount(account)
            if (profile != null) {
                profileCache.put(account, profile)
            }
        }

        return profile
    }

    /**
     * Acts only when the given key is currently cached. It then removes the keys built from that
     * profile's account, id and jid. Entries cached under a mobile or email string stay in the
     * cache.
     */
    fun evictProfile(userIdOrAccount: String) {
        val profile = profileCache.get(userIdOrAccount)
        if (profile != null) {
            profileCache.remove(profile.account)
            profileCache.remove(profile.id.toString())
            // Most lookups are cached under the jid
            profile.jid?.let { profileCache.remove(it) }
        }
    }

    fun clearCache() {
        profileCache.evictAll()
    }

    /**
     * Left-joins the user's primary corp membership and that corp's code_path. The ifnull checks
     * let a user with no membership row pass the filter. Any exception gives null, and the finally
     * block always closes the cursor.
     */
    fun queryProfileById(id: String): UserProfile? {
        val cursor =
            DatabaseManager.getInstance().rawQuery("select au.*,ac.code_path from app_user au left join app_corp_user acu on au.id=acu.user_id AND acu.is_primary = 1 left join app_corp ac on acu.corp_id=ac.id where au.id=? and ifnull(au.is_deleted,0)!=1 AND ifnull(acu.is_deleted,0) != 1", arrayOf(id))
        if (cursor != null) {
            try {
                val profiles = readProfiles(cursor)
                // When the joins produce more than one row, the last row read is the one returned.
                if (profiles.isNotEmpty()) return profiles.last()
            } catch (e: Exception) {
                // a failed read yields no profile
            } finally {
                cursor.close()
            }
        }
        return null
    }

    /**
     * Works in two steps. It takes the first id whose mobile, account, email or jid equals the
     * argument, then loads it through queryProfileById. That second query applies its own
     * membership filter, so the result can be null even when an id matched. Exceptions from this
     * first query are not caught here.
     */
    fun queryProfileByAccount(account: String): UserProfile? {
        val db = DatabaseManager.getInstance().getDatabase()
        if (db != null) {
            db.rawQuery("SELECT id FROM app_user au WHERE ifnull(au.is_deleted,0)!=1  AND (au.mobile=? OR au.account=? OR au.email=? OR au.jid=?)", arrayOf(account, account, account, account)).use {
                return if (it.moveToFirst()) {
                    queryProfileById(it.getString(0))
                } else null
            }
        }

        return null
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so both become "". This keeps bindString
     * from receiving null.
     */
    fun nullToEmpty(value: String?): String {
        if (TextUtils.isEmpty(value)) return ""
        return value as String
    }

    /**
     * Writes the login record with REPLACE INTO, so a row that clashes on a unique key is replaced
     * rather than rejected. Returns 0 on success and -1 otherwise; exceptions are printed and
     * swallowed. create_time comes from the profile itself, and findLatestUser orders by that
     * column.
     */
    fun saveProfile(userProfile: UserProfile): Long {
        try {
            val db = DatabaseManager.getInstance().getDatabase()
            if (db != null) {
                // setTransactionSuccessful is reached only for a non-negative insert result, so
                // the endTransaction in the finally block commits only in that case and rolls back
                // otherwise.
                db.beginTransaction()
                try {
                val loginUserTable = LoginUserTable.getTableName()
                val compiledStatement = db!!.compileStatement("replace into " + loginUserTable + " ( " + UserTable.getId() + " ," + UserTable.getAccount() + " ," + UserTable.getEmail() + " ," + UserTable.getUsername() + " ," + UserTable.getJid() + " ," + UserTable.getMobile() + " ," + UserTable.getPassword() + " ,create_time ) values (?,?,?,?,?,?,?,?)")
                compiledStatement.bindLong(1, userProfile.id)
                compiledStatement.bindString(2, userProfile.account)
                compiledStatement.bindString(
                    3,
                    nullToEmpty(userProfile.email)
                )
                compiledStatement.bindString(
                    4,
                    nullToEmpty(userProfile.username)
                )
                compiledStatement.bindString(
                    5,
                    nullToEmpty(userProfile.jid)
                )
                compiledStatement.bindString(
                    6,
                    nullToEmpty(userProfile.mobile)
                )

                compiledStatement.bindString(7,
                    nullToEmpty(userProfile.password)
                )
                compiledStatement.bindString(8,
                    nullToEmpty(userProfile.createTime))
                val result = compiledStatement.executeInsert()
                // executeInsert returns the new row id, or -1 when no row was inserted.
                if (result < 0L) {
                    compiledStatement.close()
                    return -1L
                } else {
                    db!!.setTransactionSuccessful()
                    compiledStatement.close()
                    return 0L
                }
                } finally {
                    // Also ends the transaction when the insert fails or throws
                    db.endTransaction()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Nothing was saved: no database, or the insert threw
        return -1L
    }

    @SuppressLint("Range")
    fun readProfiles(cursor: Cursor): List<UserProfile> {
        val profiles = arrayListOf<UserProfile>()
        while (cursor.moveToNext()) {
            val profile = UserProfile()
            profile.setId(cursor.getLong(cursor.getColumnIndex(UserTable.getId())))
            // id and user_id both come from the same user id column.
            profile.setUser_id(cursor.getLong(cursor.getColumnIndex(UserTable.getId())))
            profile.setAccount(cursor.getString(cursor.getColumnIndex(UserTable.getAccount())))
            // Every row gets autoLogin 1 here and rememberMe 1 below, whatever the row holds.
            profile.setAutoLogin(1)
            // The corp field is filled from the department column.
            profile.setCorp(cursor.getString(cursor.getColumnIndex(UserTable.getDepartment())))
            profile.setEmail(cursor.getString(cursor.getColumnIndex(UserTable.getEmail())))
            profile.setJid(cursor.getString(cursor.getColumnIndex(UserTable.getJid())))
            profile.setMobile(cursor.getString(cursor.getColumnIndex(UserTable.getMobile())))
            profile.setTel(cursor.getString(cursor.getColumnIndex(UserTable.getTel())))
            profile.setModules(cursor.getString(cursor.getColumnIndex(UserTable.getModules())))
            profile.setName(cursor.getString(cursor.getColumnIndex(UserTable.getName())))
            profile.setGender(cursor.getString(cursor.getColumnIndex(UserTable.getGender())))
            profile.setIdCard(cursor.getString(cursor.getColumnIndex(UserTable.getIdCard())))
            profile.setPassword(cursor.getString(cursor.getColumnIndex(UserTable.getPassword())))

            val telBak_index = cursor.getColumnIndex(UserTable.getTelBak())
            if (telBak_index != -1) {
                profile.setTelBak(cursor.getString(telBak_index))
            }
            val email_bak_index = cursor.getColumnIndex(UserTable.getEmailBak())
            if (email_bak_index != -1) {
                profile.setEmailBak(cursor.getString(email_bak_index))
            }
            val mobile_bak_index = cursor.getColumnIndex(UserTable.getMobileBak())
            if (mobile_bak_index != -1) {
                profile.setMobilePhoneBak(cursor.getString(mobile_bak_index))
            }

            val codePath_index = cursor.getColumnIndex("code_path")
            if (codePath_index != -1) {
                profile.corp_code_path = cursor.getString(codePath_index)
            }

            val avatar_index = cursor.getColumnIndex(UserTable.getAvatar())
            val avatar =
                if (avatar_index == -1) null else cursor.getString(avatar_index)

            // A missing or null avatar column gives an empty FileBean. Otherwise the text goes
            // through o.a.b.a.a0.f.b.b and then Gson into a FileBean. Any failure falls back to an
            // empty FileBean, so the avatar is never left unset.
            try {
                if (avatar == null) {
                    profile.setAvatar(FileBean())
                } else {
                    profile.setAvatar(GsonBuilder().disableHtmlEscaping().create().fromJson(o.a.b.a.a0.f.b.b(avatar), FileBean::class.java))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                profile.setAvatar(FileBean())
            }

            // Only findLatestUser and findUserByLogin select an alias column (the login table's
            // username). Profiles from queryProfileById keep UserProfile's default username.
            val username_index = cursor.getColumnIndex("alias")
            if (username_index >= 0)
                profile.setUsername(cursor.getString(username_index))
            profile.setRememberMe(1)
            profiles.add(profile)
        }
        return profiles
    }

    /**
     * Picks the login record with the newest create_time. The filter acu.is_deleted=0 is false
     * when the membership join finds nothing, so login users with no corp membership are skipped.
     * The login row's is_deleted may be 0 or NULL. Returns null when there is no database or no
     * row.
     */
    fun findLatestUser(): UserProfile? {
        val sql =
            "select au.*,alu.${UserTable.getUsername()} as alias,alu.${UserTable.getPassword()},ac.code_path from ${LoginUserTable.getTableName()} alu LEFT JOIN ${UserTable.getTableName()} au ON alu.id=au.id left join app_corp_user acu on au.id=acu.user_id left join app_corp ac on acu.corp_id=ac.id where acu.is_deleted=0 and (alu.is_deleted=0 or alu.is_deleted isnull) order by alu.create_time desc limit 1"
        DatabaseManager.getInstance().rawQuery(sql, null)?.use { cursor ->
            val users = readProfiles(cursor)

            if (users.isNotEmpty())
                return users[0]
        }
        return null
    }

    /**
     * Matches the argument against mobile, account, email or jid. The user must have a primary,
     * undeleted membership, and au.is_deleted must be exactly 0, so a NULL flag is excluded here,
     * unlike the ifnull checks in queryProfileById.
     */
    fun findUserByLogin(account: String): UserProfile? {
        val sql =
            "SELECT au.*,alu.username as alias,alu.password,ac.code_path,au.email_bak,au.tel_bak,au.mobile_bak FROM app_login_user alu LEFT JOIN app_user au ON alu.id=au.id left join app_corp_user acu on au.id=acu.user_id left join app_corp ac on acu.corp_id=ac.id WHERE acu.is_deleted=0 and au.is_deleted=0 and acu.is_primary=1 AND (au.mobile=? OR au.account=? OR au.email=? OR au.jid=?) limit 1"
        return DatabaseManager.getInstance().rawQuery(
            sql,
            arrayOf(account, account, account, account)
        )?.use { cursor ->
            readProfiles(cursor).takeUnless { it.isEmpty() }?.run { get(0) }
        }
    }

    /**
     * A plain insert with no check for an existing key, so duplicates can pile up; getKeyValue
     * then returns the newest one by id. Returns the new row id, -1 if the insert fails, or null
     * with no database.
     */
    fun insertKeyValue(userId: Int, k: String, v: String): Long? {
        val cv = ContentValues()
        cv.put("user_id", userId)
        cv.put("k", k)
        cv.put("v", v)
        val db = DatabaseManager.getInstance().getDatabase()
        if (db != null) {
            return db.insert(KvTable.getTableName(), null, cv)
        } else {
            return null
        }
    }


    /**
     * Updates when getKeyValue finds a non-empty value and inserts otherwise, so the return value
     * is a row count in one case and a new row id in the other. For example, a stored "" for user
     * 7 and key "theme" counts as absent, so a new row is inserted, and that newer row wins later
     * reads.
     */
    fun saveKeyValue(userId: Int, keyValueBean: KeyValueBean): Long? {
        val cv = ContentValues()
        cv.put("user_id", userId)
        cv.put("k", keyValueBean.k)
        cv.put("v", keyValueBean.value)

        // The update changes every row for this user and key, so all duplicates get the new value.
        return if (!TextUtils.isEmpty(getKeyValue(userId, keyValueBean.k))) {
            val db = DatabaseManager.getInstance().getDatabase()
            db?.update(
                KvTable.getTableName(),
                cv,
                "user_id=? and k=?",
                arrayOf(userId.toString(), keyValueBean.k)
            )?.toLong()
        } else {
            val db = DatabaseManager.getInstance().getDatabase()
            db?.insert(KvTable.getTableName(), null, cv)
        }
    }

    /**
     * Returns the value of the highest-id row for the user and key. Errors while reading the
     * cursor give null; errors from the query itself are not caught.
     */
    fun getKeyValue(userId: Int, k: String): String? {
        val db = DatabaseManager.getInstance().getDatabase()
        if (db != null) {
                db.query(
                    KvTable.getTableName(),
                    arrayOf("v"),
                    "user_id=? and k=?",
                    arrayOf(userId.toString(), k),
                    null,
                    null,
                    "id desc"
                ).use {
                    try {
                        if (it.moveToFirst()) {
                            return it.getString(0)
                        } else {
                            return null
                        }
                    } catch (e: Exception) {
                        return null
                    }
                }

        }
        return null
    }

    /**
     * Ignores user_id and returns the newest value stored for k under any user.
     */
    fun getValueByKey(k: String): String? {
        val db = DatabaseManager.getInstance().getDatabase()
        if (db != null) {
                db.query(
                    KvTable.getTableName(),
                    arrayOf("v"),
                    " k=?",
                    arrayOf(k),
                    null,
                    null,
                    "id desc"
                ).use {
                    if (it.moveToFirst()) {
                        return it.getString(0)
                    } else {
                        return null
                    }
                }

        }
        return null
    }

    /**
     * Deletes every row for the user and key, duplicates included. Returns the number removed,
     * which is 0 when none matched.
     */
    fun deleteKeyValue(userId: Int, k: String): Int? {
        val db = DatabaseManager.getInstance().getDatabase()
        if (db != null) {
            return db.delete(KvTable.getTableName(), "user_id=? and k=?", arrayOf(userId.toString(), k))
        } else {
            return null
        }
    }

    /**
     * The Long id is written into the where clause as a number, with no bound arguments. Returns
     * the number of rows changed. profileCache is not updated here, so a cached profile keeps its
     * old avatar until it is evicted.
     */
    fun updateAvatar(id: Long, avatar: String): Int? {
        val cv = ContentValues()
        cv.put(UserTable.getAvatar(), avatar)
        val db = DatabaseManager.getInstance().getDatabase()
        if (db != null) {
            return db.update(UserTable.getTableName(), cv, "${UserTable.getId()}=$id", null)
        } else {
            return null
        }
    }

    /**
     * Compares the argument only with the login table's jid column, so passing a mobile number or
     * email matches nothing. Returns the number of rows updated.
     */
    fun updatePassword(account: String, newPwd: String): Int? {
        val cv = ContentValues()
        cv.put(UserTable.getPassword(), newPwd)
        val db = DatabaseManager.getInstance().getDatabase()
        if (db != null) {
            return db.update(LoginUserTable.getTableName(), cv, "jid=?", arrayOf(account))
        } else {
            return null
        }
    }

    @SuppressLint("Range")
    fun listCorpUsers(corpId: Int?): MutableList<CorpUserBean> {
        val corps = arrayListOf<CorpUserBean>()
        // The trailing "and" joins the filter to the deletion conditions that follow in the SQL.
        val corpFilter = if (corpId == null) "" else "c.id =? and"
        val params: Array<String>? = if (corpId == null) null else arrayOf(corpId.toString())
        val sql =
            "Select cu.*, c.name as corp,au.name ,au.avatar ,au.mobile,au.tel ,au.id_card,au.email,au.gender,c.code_path from app_corp c inner join app_corp_user cu on c.id=cu.corp_id  AND  cu.is_primary=1 left join app_user au on cu.user_id=au.id where $corpFilter (c.is_deleted=0 or c.is_deleted isnull)and (cu.is_deleted=0 or cu.is_deleted isnull)and (au.is_deleted=0 or au.is_deleted isnull) order by c.name"
        DatabaseManager.getInstance().getDatabase()?.rawQuery(sql, params)?.use { cursor ->
            try {
                while (cursor.moveToNext()) {
                    // A missing avatar column gives "" here, not the null that readProfiles uses.
                    val avatar_index = cursor.getColumnIndex(UserTable.getAvatar())
                    val avatar =
                        if (avatar_index == -1) "" else cursor.getString(avatar_index)
                    val id =
                        cursor.getInt(cursor.getColumnIndex("id"))
                    val gender =
                        cursor.getString(cursor.getColumnIndex(UserTable.getGender()))
                    val userId =
                        cursor.getInt(cursor.getColumnIndex("user_id"))
                    val name =
                        cursor.getString(cursor.getColumnIndex(UserTable.getName()))
                    val mobile =
                        cursor.getString(cursor.getColumnIndex(UserTable.getMobile()))
                    val tel =
                        cursor.getString(cursor.getColumnIndex(UserTable.getTel()))
                    val email =
                        cursor.getString(cursor.getColumnIndex(UserTable.getEmail()))
                    val corp = cursor.getString(cursor.getColumnIndex("corp"))
                    val position =
                        cursor.getString(cursor.getColumnIndex("position"))
                    val avatar_code_path = cursor.getString(cursor.getColumnIndex("code_path"))
                    corps.add(createCorpUserBean(id, gender, userId, name, mobile, tel, email, corp, position, avatar, avatar_code_path))
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        return corps
    }

    /**
     * Fills two fixed placeholders: userId 42 gives "niceName:42" and "~~". A null tel becomes
     * "~". Every other argument is passed through unchanged.
     */
    fun createCorpUserBean(id: Int, gender: String?, userId: Int, name: String?, mobile: String?, tel: String?, email: String?, corp: String?, position: String?, avatar: String?, avatar_code_path: String?): CorpUserBean {
        return CorpUserBean(id, gender,
            userId, name, "niceName:$userId", "~~", mobile, tel ?: "~", email, corp, position,
            avatar, avatar_code_path)
    }

    @SuppressLint("Range")
    fun findCorpUserByUserId(userId: Int): CorpUserBean? {
        val sql =
            "Select cu.*, c.name as corp,au.name  ,au.mobile,au.tel ,au.id_card,au.email,au.gender,au.avatar,c.code_path from app_corp c inner join app_corp_user cu on c.id=cu.corp_id left join app_user au on cu.user_id=au.id where cu.user_id =? and (c.is_deleted=0 or c.is_deleted isnull) and (cu.is_deleted=0 or cu.is_deleted isnull) and (au.is_deleted=0 or au.is_deleted isnull) limit 1"
        DatabaseManager.getInstance().getDatabase()?.rawQuery(sql, arrayOf(userId.toString()))?.use { cursor ->
            try {
                while (cursor.moveToFirst()) {
                    val avatar_index = cursor.getColumnIndex(UserTable.getAvatar())
                    val avatar =
                        if (avatar_index == -1) "" else cursor.getString(avatar_index)
                    val id =
                        cursor.getInt(cursor.getColumnIndex("id"))
                    val gender =
                        cursor.getString(cursor.getColumnIndex(UserTable.getGender()))
                    val user_id =
                        cursor.getInt(cursor.getColumnIndex("user_id"))
                    val name =
                        cursor.getString(cursor.getColumnIndex(UserTable.getName()))
                    val mobile =
                        cursor.getString(cursor.getColumnIndex(UserTable.getMobile()))
                    val tel =
                        cursor.getString(cursor.getColumnIndex(UserTable.getTel()))
                    val email =
                        cursor.getString(cursor.getColumnIndex(UserTable.getEmail()))
                    val corp = cursor.getString(cursor.getColumnIndex("corp"))
                    val position =
                        cursor.getString(cursor.getColumnIndex("position"))
                    val avatar_code_path = cursor.getString(cursor.getColumnIndex("code_path"))
                    return createCorpUserBean(id, gender, user_id, name, mobile, tel, email, corp, position, avatar, avatar_code_path)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    @SuppressLint("Range")
    fun findCorpUserById(userId: Int): CorpUserBean? {
        val sql =
            "Select cu.*, c.name as corp,au.name  ,au.avatar,au.mobile,au.tel ,au.id_card,au.email,au.gender,c.code_path from app_corp c inner join app_corp_user cu on c.id=cu.corp_id left join app_user au on cu.user_id=au.id where cu.id =? and (c.is_deleted=0 or c.is_deleted isnull) and (cu.is_deleted=0 or cu.is_deleted isnull) and (au.is_deleted=0 or au.is_deleted isnull) limit 1"
        DatabaseManager.getInstance().getDatabase()?.rawQuery(sql, arrayOf(userId.toString()))?.use { cursor ->
            try {
                while (cursor.moveToFirst()) {
                    val avatar_index = cursor.getColumnIndex(UserTable.getAvatar())
                    val avatar =
                        if (avatar_index == -1) "" else cursor.getString(avatar_index)
                    val id =
                        cursor.getInt(cursor.getColumnIndex("id"))
                    val gender =
                        cursor.getString(cursor.getColumnIndex(UserTable.getGender()))
                    val user_id =
                        cursor.getInt(cursor.getColumnIndex("user_id"))
                    val name =
                        cursor.getString(cursor.getColumnIndex(UserTable.getName()))
                    val mobile =
                        cursor.getString(cursor.getColumnIndex(UserTable.getMobile()))
                    val tel =
                        cursor.getString(cursor.getColumnIndex(UserTable.getTel()))
                    val email =
                        cursor.getString(cursor.getColumnIndex(UserTable.getEmail()))
                    val corp = cursor.getString(cursor.getColumnIndex("corp"))
                    val position =
                        cursor.getString(cursor.getColumnIndex("position"))
                    val avatar_code_path = cursor.getString(cursor.getColumnIndex("code_path"))
                    return createCorpUserBean(id, gender, user_id, name, mobile, tel, email, corp, position, avatar, avatar_code_path)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    @SuppressLint("Range")
    fun listJidsByIds(ids: MutableList<String>): MutableList<String> {
        val sb = StringBuffer()
        val jids = arrayListOf<String>()
        for (id in ids) {
            sb.append("?,")
        }

        // An empty list gives "IN()", which matches nothing
        if (sb.isNotEmpty()) sb.deleteCharAt(sb.lastIndex)
        val sql = "SELECT jid FROM app_user WHERE id IN($sb) and is_deleted!=1 "
        DatabaseManager.getInstance().getDatabase()?.rawQuery(sql, ids.toTypedArray())?.use {
            while (it.moveToNext()) {
                val jid = it.getString(it.getColumnIndex(UserTable.getJid()))
                jids.add(jid)
            }
        }

        return jids
    }

    @SuppressLint("Range")
    fun listChildCorps(codePath: String, corpId: Int): MutableList<CorpBean> {
        val corps = arrayListOf<CorpBean>()
        val pid = if (corpId < 0) "isnull" else "=$corpId"
        // users_count counts distinct users with a primary, undeleted membership in this corp or
        // in any corp whose code_path starts with its own, which covers its whole subtree. LIKE
        // treats % and _ inside a code path as wildcards.
        val sql = "select c.*, (select count(distinct(cu.user_id)) from app_corp_user cu left join app_user au on cu.user_id=au.id inner join app_corp c1 on cu.corp_id=c1.id where c1.code_path like c.code_path||'%' " +
                "and c1.is_deleted=0  and cu.is_deleted=0 AND cu.is_primary = 1 and au.is_deleted=0) as users_count from app_corp c " +
                "where c.is_deleted=0 and c.code_path like ? AND c.parent_id $pid order by c.sort_order"

        // Appending % to codePath turns the bound parameter into a prefix match.
        DatabaseManager.getInstance().getDatabase()?.rawQuery(sql, arrayOf("$codePath%"))?.use {
            try {

                while (it.moveToNext()) {
                    val id = it.getInt(it.getColumnIndex("id"))
                    val name = it.getString(it.getColumnIndex("name"))
                    val corpType = it.getString(it.getColumnIndex("corp_type"))
                    val usersCount = it.getInt(it.getColumnIndex("users_count"))
                    val parentId = it.getInt(it.getColumnIndex("parent_id"))
                    val code = it.getString(it.getColumnIndex("code_path"))
                    corps.add(CorpBean(id, name, corpType, usersCount, parentId, code))
                }

            } catch (e: java.lang.Exception) {
                // A failure partway through is printed, and the corps already read are still
                // returned.
                e.printStackTrace()
            }
        }
        return corps
    }

}
