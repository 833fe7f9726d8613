/*
 * Holds the column names and schema of app_user. Each name is a const, and is read through a
 * Kotlin property or a JvmName-renamed function that returns the same const. createSql and
 * LoginUserTable build their statements from these constants, so a name changed here changes every
 * create statement that uses it.
 */
package app.database.table

object UserTable : BaseTable() {
    /**
     * Each property returns its const, so reading a property and using the const give the same
     * text.
     */
    val id get() = ID
    val name get() = NAME
    val account get() = ACCOUNT
    val jid get() = JID
    val password get() = PASSWORD
    val mobile get() = MOBILE
    val email get() = EMAIL
    val department get() = DEPARTMENT
    val modules get() = MODULES
    val autoLogin get() = AUTO_LOGIN
    val rememberMe get() = REMEMBER_ME
    val gender get() = GENDER
    val idCard get() = ID_CARD
    val tel get() = TEL
    val avatar get() = AVATAR
    val username get() = USERNAME
    val mobileBak get() = MOBILE_BAK
    val telBak get() = TEL_BAK
    val emailBak get() = EMAIL_BAK
    val userProject get() = USER_PROJECT
    val userClassroom get() = USER_CLASSROOM
    val userMajor get() = USER_MAJOR
    // Java-style forms UserStore and DatabaseManager call
    @JvmName("idOf") fun getId() = ID
    @JvmName("nameOf") fun getName() = NAME
    @JvmName("accountOf") fun getAccount() = ACCOUNT
    @JvmName("jidOf") fun getJid() = JID
    @JvmName("passwordOf") fun getPassword() = PASSWORD
    @JvmName("mobileOf") fun getMobile() = MOBILE
    @JvmName("emailOf") fun getEmail() = EMAIL
    @JvmName("departmentOf") fun getDepartment() = DEPARTMENT
    @JvmName("modulesOf") fun getModules() = MODULES
    @JvmName("autoLoginOf") fun getAutoLogin() = AUTO_LOGIN
    @JvmName("rememberMeOf") fun getRememberMe() = REMEMBER_ME
    @JvmName("genderOf") fun getGender() = GENDER
    @JvmName("idCardOf") fun getIdCard() = ID_CARD
    @JvmName("telOf") fun getTel() = TEL
    @JvmName("avatarOf") fun getAvatar() = AVATAR
    @JvmName("usernameOf") fun getUsername() = USERNAME
    @JvmName("mobileBakOf") fun getMobileBak() = MOBILE_BAK
    @JvmName("telBakOf") fun getTelBak() = TEL_BAK
    @JvmName("emailBakOf") fun getEmailBak() = EMAIL_BAK

    override val tableName: String
        get() = "app_user"

    /**
     * The statement is a no-op once the table exists, so added or renamed constants only affect
     * newly created databases.
     */
    fun createSql(): String {
        return "create table if not exists $tableName" +
                " ( $ID integer primary key, $NAME text, $ACCOUNT text, $JID text, $PASSWORD text, $MOBILE text, $EMAIL text, $DEPARTMENT text, " +
                "$MODULES text, $AUTO_LOGIN integer, $REMEMBER_ME integer, create_user text, create_time text, update_user text, update_time text, " +
                "$AVATAR text, $TEL text, $GENDER text, $ID_CARD text, $USERNAME text, $MOBILE_BAK text, $TEL_BAK text, $EMAIL_BAK text, $USER_PROJECT text, $USER_CLASSROOM text, $USER_MAJOR text, is_deleted integer )"
    }


    /**
     * Being const, these values are inlined wherever they are used, and they are usable above
     * their declaration.
     */
    const val ID = "id"
    const val NAME = "name"
    const val ACCOUNT = "account"
    const val JID = "jid"
    const val PASSWORD = "password"
    const val MOBILE = "mobile"
    const val EMAIL = "email"
    const val DEPARTMENT = "department"
    const val MODULES = "modules"
    const val AUTO_LOGIN = "auto_login"
    const val REMEMBER_ME = "remember_me"
    const val GENDER = "gender"
    const val ID_CARD = "id_card"
    const val TEL = "tel"
    const val AVATAR = "avatar"
    const val USERNAME = "username"
    const val MOBILE_BAK = "mobile_bak"
    const val TEL_BAK = "tel_bak"
    const val EMAIL_BAK = "email_bak"
    const val USER_PROJECT = "user_project"
    const val USER_CLASSROOM = "user_classroom"
    const val USER_MAJOR = "user_major"

}
