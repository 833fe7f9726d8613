package app.im.task

/**
 * Body namespace of the local "call ended" notice built from the caller's user id.
 */
class CallerNoticeTask {
    companion object {
        val tag = "sddz:caller-notice"
    }
}
