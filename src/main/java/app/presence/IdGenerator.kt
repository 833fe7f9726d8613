/*
 * Returns zero-padded ids 001 to 999 in turn, then wraps to 001; calls are synchronized.
 */
package app.presence

import java.text.DecimalFormat

object IdGenerator {
    private var counter: Int = 0;
    private val formatter = DecimalFormat("000");

    @Synchronized
    fun nextId(): String {
        if (counter == 999) {
            counter = 0;
        }
        return formatter.format((++counter).toLong());
    }
}
