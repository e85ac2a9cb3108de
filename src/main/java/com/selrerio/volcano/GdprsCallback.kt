/*
 * Lists the four events a consent web page reports to its host, all without arguments.
 */
package com.selrerio.volcano

interface GdprsCallback {
    fun acceptGDPR()
    fun declineGDPR()
    fun didShowAdv()
    fun didShowGDPR()
}
