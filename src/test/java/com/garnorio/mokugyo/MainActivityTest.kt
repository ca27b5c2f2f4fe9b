package com.garnorio.mokugyo

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import kotlinx.coroutines.isActive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Each job of shared/JOBS.md, driven through MainActivity's views under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private val audio get() = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)

    /** The first writes of the metronome's AudioTracks, as (track, size) pairs, and every size written. */
    private val writes = CopyOnWriteArrayList<Pair<AudioTrack, Int>>()
    private val sizes = ConcurrentHashMap.newKeySet<Int>()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
        if (writes.size < 100) writes.add(track to data.size)
        sizes.add(data.size)
    }

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    @After
    fun tearDown() {
        if (activity.isLooping && !activity.isFinishing) switch().isChecked = false
        // A loop still writing would reach the next test's listener.
        loopTrack?.let { assertStopped(it) }
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    private fun touch(id: Int, action: Int) {
        activity.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    }

    private fun press(id: Int) {
        touch(id, MotionEvent.ACTION_DOWN)
        touch(id, MotionEvent.ACTION_UP)
    }

    private fun switch() = activity.findViewById<CompoundButton>(R.id.loopSwitch)
    private fun bpmText() = activity.findViewById<TextView>(R.id.bpmText).text.toString()
    private fun bpmBar() = activity.findViewById<SeekBar>(R.id.bpmBar)
    private fun button(id: Int) = activity.findViewById<Button>(id)

    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    private fun soundPool(): SoundPool? = field(SoundBank.getInstance(), "soundPool")
    private fun strokes() = shadowOf(soundPool()).getResourcePlaybacks(R.raw.mokugyo).size
    private fun player(name: String): MediaPlayer = field(activity, name)

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            Thread.sleep(5)
        }
    }

    private var loopTrack: AudioTrack? = null

    /** Turns the loop on and starts the metronome with a touch; returns its track. */
    private fun startLoop(): AudioTrack {
        switch().isChecked = true
        press(R.id.mokugyoButton)
        waitUntil("the metronome's first stroke") { writes.isNotEmpty() }
        return writes[0].first.also { loopTrack = it }
    }

    private fun assertStopped(track: AudioTrack) =
        waitUntil("the metronome to release its track") { track.state == AudioTrack.STATE_UNINITIALIZED }

    /** Silence in bytes after the mokugyo stroke at a bpm. */
    private fun silenceAt(bpm: Int, soundBytes: Int) = (44100L * 60 / bpm - soundBytes / 2).toInt() * 2

    private fun printed(block: () -> Unit): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try { block() } finally { System.setOut(out) }
        return buffer.toString()
    }

    private fun launchCount() = activity.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("LAUNCH_COUNT", 0)

    private fun setLaunchCount(count: Int) = RuntimeEnvironment.getApplication()
        .getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("LAUNCH_COUNT", count).commit()

    private val bpmControls = intArrayOf(R.id.bpmBar, R.id.plus, R.id.minus, R.id.bpmText, R.id.bpmKanjiLabel,
        R.id.bpmTitleLabel, R.id.stopMokugyoButton, R.id.bpmBarLabel)

    private fun assertBpmControls(visibility: Int) =
        bpmControls.forEach { assertEquals(visibility, activity.findViewById<View>(it).visibility) }

    @Test
    fun startShowsTheFirstScreen() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        start()
        val accent = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
        assertEquals(activity.getColor(R.color.colorAccent), accent.getColor(0, 0))
        assertNotNull(activity.findViewById<com.google.android.gms.ads.AdView>(R.id.adView).request)
        assertEquals("60", bpmText())
        assertBpmControls(View.INVISIBLE)
        val volumeBar = activity.findViewById<SeekBar>(R.id.volumeBar)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volumeBar.max)
        assertEquals(5, volumeBar.progress)
    }

    @Test
    fun eachStartCountsAndTheFifthAsksForAReview() {
        assertFalse(printed { start() }.contains("Review launch"))
        assertEquals(1, launchCount())
        setLaunchCount(4)
        assertTrue(printed { start() }.contains("Review launch successful!!!"))
        assertEquals(5, launchCount())
    }

    @Test
    fun reviewIsAskedOnThe15thAndEvery50thStartButNotBetween() {
        for ((previous, asked) in listOf(14 to true, 15 to false, 49 to true)) {
            setLaunchCount(previous)
            assertEquals("start ${previous + 1}", asked, printed { start() }.contains("Review launch successful!!!"))
        }
    }

    @Test
    fun strikePlaysOneStrokeTintedWhilePressed() {
        start()
        val button = activity.findViewById<ImageButton>(R.id.mokugyoButton)
        touch(R.id.mokugyoButton, MotionEvent.ACTION_DOWN)
        assertEquals(1, strokes())
        assertNotNull(button.colorFilter)
        touch(R.id.mokugyoButton, MotionEvent.ACTION_UP)
        assertNull(button.colorFilter)
        assertTrue(writes.isEmpty())
    }

    @Test
    fun loopSwitchShowsControlsAndOffStopsTheLoopAndResetsBpm() {
        start()
        val track = startLoop()
        assertBpmControls(View.VISIBLE)
        bpmBar().progress = 70
        switch().isChecked = false
        assertStopped(track)
        assertFalse(activity.isLooping)
        assertBpmControls(View.INVISIBLE)
        assertEquals(60, activity.bpm.toInt())
        assertEquals("60", bpmText())
        assertEquals(50, bpmBar().progress)
    }

    @Test
    fun loopMetronomePlaysTheMokugyoEachBeatAndFollowsBpm() {
        start()
        startLoop()
        val sound = activity.byteArray!!.size
        assertEquals(activity.resources.openRawResource(R.raw.mokugyo).use { it.readBytes().size }, sound)
        assertEquals(0, strokes())
        waitUntil("a beat at 60 bpm") { writes.size >= 4 }
        assertEquals(listOf(sound, silenceAt(60, sound), sound, silenceAt(60, sound)), writes.take(4).map { it.second })
        button(R.id.plus).performClick()
        waitUntil("a beat at 61 bpm") { sizes.contains(silenceAt(61, sound)) }
    }

    @Test
    fun tapTempoSetsBpmOnceThreeTapsGiveOne() {
        start()
        startLoop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        press(R.id.mokugyoButton)
        assertEquals(60, activity.bpm.toInt())
        assertEquals("60", bpmText())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        press(R.id.mokugyoButton)
        assertEquals(120, activity.bpm.toInt())
        assertEquals("120", bpmText())
        assertEquals(110, bpmBar().progress)
        waitUntil("a beat at 120 bpm") { sizes.contains(silenceAt(120, activity.byteArray!!.size)) }
    }

    @Test
    fun bpmControlsStepByOneAndTheBarSetsBpm() {
        start()
        switch().isChecked = true
        button(R.id.plus).performClick()
        assertEquals("61", bpmText())
        button(R.id.minus).performClick()
        button(R.id.minus).performClick()
        assertEquals("59", bpmText())
        assertEquals(49, bpmBar().progress)
        bpmBar().progress = 100
        assertEquals(110, activity.bpm.toInt())
        assertEquals("110", bpmText())
    }

    @Test
    fun longPressesClampAndDisableAtTheLimitsThenReEnable() {
        start()
        switch().isChecked = true
        bpmBar().progress = 275
        button(R.id.plus).performLongClick()
        assertEquals("300", bpmText())
        assertFalse(button(R.id.plus).isEnabled)
        button(R.id.minus).performClick()
        assertEquals("299", bpmText())
        assertTrue(button(R.id.plus).isEnabled)
        bpmBar().progress = 15
        button(R.id.minus).performLongClick()
        assertEquals("10", bpmText())
        assertFalse(button(R.id.minus).isEnabled)
        assertTrue(button(R.id.plus).isEnabled)
        button(R.id.plus).performClick()
        assertEquals("11", bpmText())
        assertTrue(button(R.id.minus).isEnabled)
    }

    @Test
    fun stopMokugyoStopsTheLoopAndPlaysOneStroke() {
        start()
        val track = startLoop()
        touch(R.id.stopMokugyoButton, MotionEvent.ACTION_DOWN)
        assertNotNull(activity.findViewById<ImageButton>(R.id.stopMokugyoButton).colorFilter)
        assertStopped(track)
        assertFalse(activity.isLooping)
        assertEquals(1, strokes())
        button(R.id.plus).performClick()
        assertEquals("61", bpmText())
    }

    /** Presses each button and checks that [name] plays its sound and the player it replaced is released. */
    private fun assertPlaysThrough(name: String, vararg buttonsAndSounds: Pair<Int, Int>) {
        start()
        for ((button, sound) in buttonsAndSounds) {
            val previous = player(name)
            press(button)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(previous).state)
            assertEquals(sound, shadowOf(player(name)).sourceResId)
            assertTrue(player(name).isPlaying)
        }
    }

    @Test
    fun gongAndStopGongPlayThroughTheGongPlayer() =
        assertPlaysThrough("gongPlayer", R.id.gongButton to R.raw.gong, R.id.stopGongButton to R.raw.gatz)

    @Test
    fun kangAndStopKangPlayThroughTheKangPlayer() =
        assertPlaysThrough("kangPlayer", R.id.kangButton to R.raw.kang, R.id.stopKangButton to R.raw.katz)

    @Test
    fun stopAllStopsLoopGongAndKangAndResetsBpm() {
        start()
        val track = startLoop()
        bpmBar().progress = 30
        press(R.id.gongButton)
        press(R.id.kangButton)
        press(R.id.stopAllButton)
        assertStopped(track)
        assertFalse(activity.isLooping)
        assertFalse(player("gongPlayer").isPlaying)
        assertFalse(player("kangPlayer").isPlaying)
        assertEquals("60", bpmText())
    }

    @Test
    fun volumeBarSetsTheStreamAndVolumeKeysMoveTheBar() {
        start()
        val volumeBar = activity.findViewById<SeekBar>(R.id.volumeBar)
        volumeBar.progress = 7
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(3, volumeBar.progress)
    }

    @Test
    fun backStopsTheMetronomeRestoresVolumeAndFinishes() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
        start()
        val track = startLoop()
        activity.findViewById<SeekBar>(R.id.volumeBar).progress = 9
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertStopped(track)
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun soundBankFollowsPauseAndResumeAndDestroyReleasesThePlayersAndStopsTheLoop() {
        start()
        controller.pause()
        assertNull(soundPool())
        controller.resume()
        press(R.id.mokugyoButton)
        assertEquals(1, strokes())
        val players = listOf("mokugyoPlayer", "gongPlayer", "kangPlayer").map { player(it) }
        val track = startLoop()
        controller.pause().stop().destroy()
        assertStopped(track)
        assertFalse(activity.scope.isActive)
        assertNull(soundPool())
        players.forEach { assertEquals(ShadowMediaPlayer.State.END, shadowOf(it).state) }
    }
}
