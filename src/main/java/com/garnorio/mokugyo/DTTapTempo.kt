package com.garnorio.mokugyo

import android.os.SystemClock

/**
 * Tap tempo: a tap more than [timeout] seconds after the previous one starts a new series; once a
 * series holds [minTaps] taps, each tap yields the bpm of the series' mean interval.
 */
class DTTapTempo(private val timeout: Double, private val minTaps: Int) {
    private val taps = ArrayList<Long>()

    fun addTap(): Short? {
        val now = SystemClock.uptimeMillis()
        if (taps.isNotEmpty() && now - taps.last() > timeout * 1000) {
            taps.clear()
        }
        taps.add(now)
        if (taps.size < minTaps) {
            return null
        }
        val meanInterval = (taps.last() - taps.first()).toDouble() / (taps.size - 1)
        if (meanInterval <= 0) {
            return null
        }
        return Math.round(60000 / meanInterval).toShort()
    }
}
