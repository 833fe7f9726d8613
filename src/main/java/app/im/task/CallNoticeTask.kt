package app.im.task

/**
 * Body namespace of the local "call ended" notice built from the call's extra (buddyJid).
 */
class CallNoticeTask {
    companion object {
        val tag = "sddz:call-notice"
    }
}
