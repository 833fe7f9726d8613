/*
 * Event carrying an Int network state code and whether a connection exists.
 */
package com.obrorio.well_message.event

class NetStateChangeEvent(var code: Int, var isConnected: Boolean) {

}
