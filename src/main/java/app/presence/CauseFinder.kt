/*
 * Returns the first XmppFailures.FailureException in e's cause chain, starting with e itself, or
 * null when there is none.
 */
package app.presence

/**
 * 异常原因查找器
 * 从嵌套异常链中查找指定类型的异常
 */
object CauseFinder {

    fun findCause(e: Throwable?): XmppFailures.FailureException? {
        var cause = e
        while (cause != null) {
            if (cause is XmppFailures.FailureException) {
                return cause
            }
            cause = cause.cause
        }
        return null
    }
}
