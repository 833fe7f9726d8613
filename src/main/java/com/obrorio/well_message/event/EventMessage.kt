package com.obrorio.well_message.event

class EventMessage {
    var obj: Any? = null
    var what: Any? = null
    var next: EventMessage? = null


    /**
     * Pushes this message onto the head of the pool under the class lock; obj and what keep their values.
     */
    fun recycle() {
        synchronized(EventMessage::class.java) {
            next = ePool
            ePool = this
            count++
        }
    }

    companion object {


        var ePool: EventMessage? = null
        var count = 0

        /**
         * Takes the pool head under the class lock; an empty pool gives a new message.
         */
        fun obtainMessage() : EventMessage {
            synchronized(EventMessage::class.java) {
                if (null != ePool) {
                    val event = ePool
                    ePool = event!!.next
                    count--
                    return event
                }
            }
            return EventMessage()
        }
    }
}
