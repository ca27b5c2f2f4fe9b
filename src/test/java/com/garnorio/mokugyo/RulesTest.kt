package com.garnorio.mokugyo

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The rules under the jobs: tap tempo's series and the metronome's silence. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun after(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun tapTempoNeedsThreeTapsAndATimeoutStartsANewSeries() {
        val tapTempo = DTTapTempo(2.5, 3)
        assertNull(tapTempo.addTap())
        after(400)
        assertNull(tapTempo.addTap())
        after(600)
        assertEquals(120, tapTempo.addTap()!!.toInt())
        after(2600)
        assertNull(tapTempo.addTap())
        after(300)
        assertNull(tapTempo.addTap())
        after(300)
        assertEquals(200, tapTempo.addTap()!!.toInt())
    }

    @Test
    fun metronomeSilenceIsNeverBelowZero() {
        val sizes = CopyOnWriteArrayList<Int>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
            if (sizes.size < 10) sizes.add(data.size)
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        val metronome = Metronome()
        metronome.setBpm(300)
        val sound = ByteArray(20000)
        val player = Thread { metronome.play(sound) }
        try {
            player.start()
            val end = System.nanoTime() + 10_000_000_000
            while (sizes.size < 4 && System.nanoTime() < end) Thread.sleep(5)
            assertTrue(sizes.size >= 2)
            assertTrue(sizes.toString(), sizes.all { it == sound.size || it == 0 })
        } finally {
            metronome.stop()
            player.join(5000)
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }
}
