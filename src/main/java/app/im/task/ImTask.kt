/*
 * A Runnable with an empty default run, so implementers may skip overriding it.
 */
package app.im.task

interface ImTask : Runnable {
    override fun run() {

    }
}
