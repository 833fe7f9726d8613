/*
 * True only for a non-null collection with at least one element.
 */
package app.util

object ListUtils {
    val instance get() = this

    fun isNotEmpty(list: Collection<*>?): Boolean = !list.isNullOrEmpty()
}
