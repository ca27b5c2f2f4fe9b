/*
 * Runs the app's one screen. A tap on the mokugyo button either plays one sound or, when the loop
 * switch is on, starts a metronome loop and feeds the tap into a tap-tempo estimator. onCreate
 * wires every widget, and the shared fields bpm, loopOn, isLooping and metroTask link the touch
 * handlers, the plus/minus buttons, the bpm bar and the inner MetronomeAsyncTask. Gong and kang
 * sounds each reuse one MediaPlayer field that is recreated per press, while the loop plays raw
 * bytes read once in onCreate. Each of the three stop handlers follows metroTask.stop() with a
 * fresh MetronomeAsyncTask, because a stopped task keeps a null metronome.
 */
package com.garnorio.mokugyo

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.review.ReviewManagerFactory

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var mAdView: AdView

    /**
     * Replaced after every stop in the touch and switch handlers, so it must be a task whose
     * metronome is still non-null whenever setBpm is called.
     */
    private lateinit var metroTask: MetronomeAsyncTask
    /**
     * Receives one addTap call per mokugyo press while the loop is on; a non-null result becomes
     * the new bpm.
     */
    private lateinit var tapTempoCalculate: DTTapTempo
    /**
     * Holds the last tempo returned by addTap and is only copied into bpm when it is non-null.
     */
    var tapTempo: Short? = null
    /**
     * Whole contents of R.raw.mokugyo, filled in onCreate. It stays null if reading fails, and
     * then the metronome calls in MetronomeAsyncTask are skipped by their ?.let guards.
     */
    var byteArray: ByteArray? = null

    private var input: InputStream? = null
    /**
     * Mirrors the loop switch: true means mokugyo taps drive the metronome instead of playing a
     * single sound.
     */
    internal var loopOn = false
    /**
     * True only while a metronome loop has been launched and not yet stopped. It keeps a second
     * tap from launching another loop, and it keeps the stop handlers from stopping twice.
     */
    internal var isLooping = false
    private lateinit var mokugyoPlayer: MediaPlayer
    private lateinit var gongPlayer: MediaPlayer
    private lateinit var kangPlayer: MediaPlayer

    private lateinit var audio: AudioManager

    /**
     * Uses the Default dispatcher, so MetronomeAsyncTask.myTask runs off the main thread.
     * onDestroy cancels this scope.
     */
    val scope = CoroutineScope(Dispatchers.Default)
    /**
     * bpm ranges over 10..300 and starts at 60. The bpm bar stores bpm - minBpm, so its progress
     * runs 0..290, and 60 appears as 50.
     */
    val minBpm: Short = 10
    private val maxBpm: Short = 300
    private val initBpm: Short = 60
    var bpm = initBpm

    /**
     * Tracks the music stream level shown on the volume bar. initialVolume keeps the level found
     * at start so onBackPressed can restore it.
     */
    private var volume: Short = 0
    private var initialVolume: Short = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // AdMob
        MobileAds.initialize(this) { initializationStatus -> }

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Review
        val spref = getSharedPreferences("pref", MODE_PRIVATE)
        // Counts launches in private preferences. apply() updates the in-memory value at once, so
        // the read just below already sees the increment.
        val launchCount = spref.getInt("LAUNCH_COUNT", 0)
        spref.edit().putInt("LAUNCH_COUNT", launchCount+1).apply()
        val newLaunchCount = spref.getInt("LAUNCH_COUNT", 0) // 今のlaunchCount

        System.out.println("launch count is $newLaunchCount")

        // Asks for a review on launch 5, 15, and every multiple of 50 (50, 100, ...). The count is
        // at least 1 here, so 0 never matches.
        if (newLaunchCount == 5 || newLaunchCount == 15 || newLaunchCount % 50 == 0) {
            reviewUp()
        }

        // Created before any listener that calls setBpm can fire.
        metroTask = MetronomeAsyncTask()
        val bpmText = findViewById<View>(R.id.bpmText) as TextView
        bpmText.text = bpm.toString()

        audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Captured once; onBackPressed puts the music stream back to this level.
        initialVolume = (audio.getStreamVolume(AudioManager.STREAM_MUSIC)).toShort()
        volume = initialVolume

        (findViewById<View>(R.id.volumeBar) as SeekBar).max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        (findViewById<View>(R.id.volumeBar) as SeekBar).progress = volume.toInt()

        (findViewById<View>(R.id.bpmBar) as SeekBar).max = (maxBpm-minBpm)
        (findViewById<View>(R.id.bpmBar) as SeekBar).progress = (bpm-minBpm)

        (findViewById<View>(R.id.bpmBar) as SeekBar).visibility = View.INVISIBLE
        (findViewById<View>(R.id.plus) as Button).visibility = View.INVISIBLE
        (findViewById<View>(R.id.minus) as Button).visibility = View.INVISIBLE
        (findViewById<View>(R.id.bpmText) as TextView).visibility = View.INVISIBLE
        (findViewById<View>(R.id.bpmKanjiLabel) as TextView).visibility = View.INVISIBLE
        (findViewById<View>(R.id.bpmTitleLabel) as TextView).visibility = View.INVISIBLE
        (findViewById<View>(R.id.stopMokugyoButton) as ImageButton).visibility = View.INVISIBLE
        (findViewById<View>(R.id.bpmBarLabel) as ImageView).visibility = View.INVISIBLE

        // tap tempo
        tapTempoCalculate = DTTapTempo(2.5, 3)

        // 音声ファイルの準備
        mokugyoPlayer = MediaPlayer.create(this, R.raw.mokugyo)
        gongPlayer = MediaPlayer.create(this, R.raw.gong)
        kangPlayer = MediaPlayer.create(this, R.raw.kang)

        try {
            // res/raw のファイルを読み込む
            input = resources.openRawResource(R.raw.mokugyo)
            // The buffer size comes from available(), and one read fills it. The result is the
            // byte form of the mokugyo sound that the metronome plays and uses for its silence
            // calculation.
            byteArray = input!!.available()?.let { ByteArray(it) }
            input!!.read(byteArray!!)
            input!!.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
            // エラーのデバッグ用
            Log.d("debug", "error")
        } finally {
            try{
                // InputStreamを閉じる
                if (input != null) {
                    input!!.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //////////////////////////////
        /// Interaction Functions ///
        ////////////////////////////

        (findViewById<View>(R.id.mokugyoButton) as ImageButton)
            .setOnTouchListener(object : View.OnTouchListener {
                // Returning true for every event keeps the button receiving the whole gesture, so
                // the ACTION_UP that clears the press tint arrives.
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when (event?.action) {
                        MotionEvent.ACTION_UP -> {
                            // color
                            (findViewById<View>(R.id.mokugyoButton) as ImageButton).clearColorFilter()
                        }
                        MotionEvent.ACTION_DOWN -> {
                            if (v != null) {
                                v.performClick()

                                // With the loop on, the first tap starts the loop and every tap,
                                // including the first, is also passed to the tap-tempo estimator;
                                // with the loop off, each tap plays one sound.
                                if (loopOn) {
                                    if (!isLooping) {
                                        // The flag is set before launching, so a quick second tap
                                        // sees it and does not start a second loop.
                                        isLooping = true
                                        scope.launch {
                                            metroTask.myTask()
                                        }
                                    }

                                    tapTempo = tapTempoCalculate.addTap()

                                    // When a tempo comes back, it updates the bar, the label and
                                    // the running task. Setting the bar's progress also fires the
                                    // bpm bar listener, which recomputes bpm from the progress and
                                    // runs both guards.
                                    if (tapTempo != null) {
                                        bpm = tapTempo!!
                                        (findViewById<View>(R.id.bpmBar) as SeekBar).progress = (bpm- minBpm)
                                        (findViewById<View>(R.id.bpmText) as TextView).text = bpm.toString()
                                        metroTask.setBpm(bpm)
                                    }
                                } else {
                                    mokugyoPlay()
                                }
                            }

                            // color
                            (findViewById<View>(R.id.mokugyoButton) as ImageButton)
                                .setColorFilter(Color.argb(100, 0, 0, 0))
                        } 
			else -> {
                            // do nothing
                        }
                    }
                    return true
                }
            })

        (findViewById<View>(R.id.stopMokugyoButton) as ImageButton)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when (event?.action) {
                        MotionEvent.ACTION_UP -> {
                            // color
                            (findViewById<View>(R.id.stopMokugyoButton) as ImageButton).clearColorFilter()
                        }
                        MotionEvent.ACTION_DOWN -> {
                            if (v != null) {
                                v.performClick()

                                // If a loop is running, this stops it before the single strike
                                // below. Without a running loop, the press only plays the sound.
                                if (loopOn){
                                    if (isLooping) {
                                        isLooping = false
                                        // stop() leaves the old task's metronome null, and its
                                        // setBpm dereferences it with !!, so any later bpm change
                                        // needs the fresh task created on the next line.
                                        metroTask.stop()
                                        metroTask = MetronomeAsyncTask() // 非同期処理は終わった後にタスクを作り直す
                                        // メモリ保護
                                        Runtime.getRuntime().gc()
                                    }
                                }

                                mokugyoPlay()
                            }

                            // color
                            (findViewById<View>(R.id.stopMokugyoButton) as ImageButton)
                                .setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorRedButtonPressed))
                        }
			else -> {
                            // do nothing
                        }
                    }
                    return true
                }
            })

        (findViewById<View>(R.id.gongButton) as ImageButton)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when (event?.action) {
                        MotionEvent.ACTION_UP -> {
                            // color
                            (findViewById<View>(R.id.gongButton) as ImageButton).clearColorFilter()
                        }
                        MotionEvent.ACTION_DOWN -> {
                            if (v != null) {
                                v.performClick()
                                // Index 0 plays the gong sound; the stop-gong button passes 1
                                // instead.
                                gongPlay(0)
                            }

                            // color
                            (findViewById<View>(R.id.gongButton) as ImageButton)
                                .setColorFilter(Color.argb(100, 0, 0, 0))
                        }
			else -> {
                            // do nothing
                        }
                    }
                    return true
                }
            })

        (findViewById<View>(R.id.stopGongButton) as ImageButton)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when (event?.action) {
                        MotionEvent.ACTION_UP -> {
                            // color
                            (findViewById<View>(R.id.stopGongButton) as ImageButton).clearColorFilter()
                        }
                        MotionEvent.ACTION_DOWN -> {
                            if (v != null) {
                                v.performClick()
                                // Index 1 plays the gatz sound through the same gongPlayer field.
                                gongPlay(1)
                            }

                            // color
                            (findViewById<View>(R.id.stopGongButton) as ImageButton)
                                .setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorRedButtonPressed))
                        }
			else -> {
                            // do nothing
                        } 
                    }
                    return true
                }
            })

        (findViewById<View>(R.id.kangButton) as ImageButton)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when (event?.action) {
                        MotionEvent.ACTION_UP -> {
                            // color
                            (findViewById<View>(R.id.kangButton) as ImageButton).clearColorFilter()
                        }
                        MotionEvent.ACTION_DOWN -> {
                            if (v != null) {
                                v.performClick()
                                // Index 0 plays kang; the stop-kang button passes 1 for katz.
                                kangPlay(0)
                            }

                            // color
                            (findViewById<View>(R.id.kangButton) as ImageButton)
                                .setColorFilter(Color.argb(100, 0, 0, 0))
                        }
			else -> {
                            // do nothing
                        }
                    }
                    return true
                }
            })

        (findViewById<View>(R.id.stopKangButton) as ImageButton)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when (event?.action) {
                        MotionEvent.ACTION_UP -> {
                            // color
                            (findViewById<View>(R.id.stopKangButton) as ImageButton).clearColorFilter()
                        }
                        MotionEvent.ACTION_DOWN -> {
                            if (v != null) {
                                v.performClick()
                                kangPlay(1)
                            }

                            // color
                            (findViewById<View>(R.id.stopKangButton) as ImageButton)
                                .setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorRedButtonPressed))
                        }
			else -> {
                            // do nothing
                        }
                    }
                    return true
                }
            })

        (findViewById<View>(R.id.stopAllButton) as Button)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when (event?.action) {
                        MotionEvent.ACTION_UP -> {
                            // color
                            (findViewById<View>(R.id.stopAllButton) as Button)
                                .setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
                        }
                        MotionEvent.ACTION_DOWN -> {
                            if (v != null) {
                                v.performClick()

                                // bpm ループしているなら
                                if (loopOn) {
                                    if (isLooping) {
                                        isLooping = false
                                        metroTask.stop()
                                        metroTask = MetronomeAsyncTask() // 非同期処理は終わった後にタスクを作り直す
                                        // メモリ保護
                                        Runtime.getRuntime().gc()
                                    }
                                }

                                // gong-stop
                                if (gongPlayer.isPlaying) {
                                    // reset() returns the player to its idle state without
                                    // releasing it. The next gongPlay or kangPlay releases it and
                                    // creates a new one, and onDestroy releases whichever instance
                                    // is current.
                                    gongPlayer.reset()
                                }
                                // kang-stop
                                if (kangPlayer.isPlaying) {
                                    kangPlayer.reset()
                                }

                                // Sets bpm back to 60 even when the loop switch is off.
                                bpmInit()
                            }

                            // color
                            (findViewById<View>(R.id.stopAllButton) as Button)
                                .setTextColor(ContextCompat.getColor(applicationContext, R.color.colorButtonPressed))
                        }
			else -> {
                            // do nothing
                        }
                    }
                    return true
                }
            })

        findViewById<View>(R.id.plus).setOnClickListener{
            // A single step of 1. The bar update at the end fires the bar listener, which runs
            // both guards again.
            bpm = (bpm+1).toShort()
            (findViewById<View>(R.id.bpmText) as TextView).text = bpm.toString()
            metroTask.setBpm(bpm)

            // At 300 this disables plus, so a click can never carry bpm above the range.
            maxBpmGuard()

            (findViewById<View>(R.id.bpmBar) as SeekBar).progress = (bpm-minBpm)
        }

        findViewById<View>(R.id.minus).setOnClickListener{
            bpm = (bpm-1).toShort()
            (findViewById<View>(R.id.bpmText) as TextView).text = bpm.toString()
            metroTask.setBpm(bpm)

            minBpmGuard()

            (findViewById<View>(R.id.bpmBar) as SeekBar).progress = (bpm-minBpm)
        }

        // Long press jumps by 20 and clamps, e.g. 290 + 20 = 310 becomes 300, which then disables
        // plus through maxBpmGuard.
        findViewById<View>(R.id.plus).setOnLongClickListener {
            bpm = (bpm+20).toShort()
            if (bpm >= maxBpm) {
                bpm = maxBpm
            }
            (findViewById<View>(R.id.bpmText) as TextView).text = bpm.toString()
            metroTask.setBpm(bpm)

            maxBpmGuard()

            (findViewById<View>(R.id.bpmBar) as SeekBar).progress = (bpm-minBpm)

            true
        }

        // Long press drops by 20 and clamps, e.g. 25 - 20 = 5 becomes 10, which then disables
        // minus through minBpmGuard.
        findViewById<View>(R.id.minus).setOnLongClickListener {
            bpm = (bpm-20).toShort()
            if (bpm <= minBpm) {
                bpm = minBpm
            }
            (findViewById<View>(R.id.bpmText) as TextView).text = bpm.toString()
            metroTask.setBpm(bpm)

            minBpmGuard()

            (findViewById<View>(R.id.bpmBar) as SeekBar).progress = (bpm-minBpm)

            true
        }

        (findViewById<View>(R.id.volumeBar) as SeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Writes the bar value straight to the music stream with the flag that suppresses
                // the system sound and vibration. This also runs when onKeyUp sets the progress,
                // which then rewrites the level just read.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    volume = progress.toShort()
                    // 直接音量を変えて、整数を代入する
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    /* do nothing */
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    /* do nothing */
                }
            })

        (findViewById<View>(R.id.bpmBar) as SeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Fires for user drags and also for every programmatic progress change in this
                // file, so it is the single place that derives bpm from the bar: progress 290
                // gives 10 + 290 = 300.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    bpm = (minBpm+progress).toShort()
                    (findViewById<View>(R.id.bpmText) as TextView).text = bpm.toString()
                    metroTask.setBpm(bpm)

                    // Running both guards here re-enables whichever button an earlier limit had
                    // disabled once bpm moves back inside the range.
                    maxBpmGuard()
                    minBpmGuard()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    /* do nothing */
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    /* do nothing */
                }
            })

        (findViewById<View>(R.id.loopSwitch) as SwitchCompat)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        /////////////
                        // SW: ON  //
                        /////////////

                        loopOn = true

                        // BPMバーなどを表示する
                        loopSetAble()
                    } else if (!isChecked){
                        //////////////
                        // SW: OFF //
                        ////////////

                        loopOn = false

                        // bpmループが継続中なら終了する
                        if (isLooping) {
                            // Same stop-and-replace sequence as the stop buttons, so bpmInit below
                            // reaches a task with a live metronome.
                            isLooping = false
                            metroTask.stop()
                            metroTask = MetronomeAsyncTask() // 非同期処理は終わった後にタスクを作り直す
                            // メモリ保護
                            Runtime.getRuntime().gc()
                        }

                        // Hides the loop controls and sets bpm back to 60, so the next time the
                        // switch is on the loop starts from the initial tempo.
                        loopSetDisable()
                        bpmInit()
                    } else {
                        /* do nothing */
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Loads the SoundBank singleton each time the activity comes to the foreground, and
        // onPause releases it. mokugyoPlay goes through this same singleton.
        SoundBank.getInstance().loadSound(this)
    }
    override fun onPause() {
        super.onPause()
        SoundBank.getInstance().releaseSound()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a loop that is still running. After back, metroTask.stop() has already nulled it.
        metroTask.metronome?.stop()
        // Cancels coroutines launched through scope, including a running myTask, before the
        // players are released.
        scope.cancel()
        mokugyoPlayer.release()
        gongPlayer.release()
        kangPlayer.release()
    }

    /**
     * At or above 300 it disables and unpresses plus. Below that it re-enables minus if minus was
     * disabled and bpm is above 10.
     */
    private fun maxBpmGuard() {
        if (bpm >= maxBpm) {
            (findViewById<View>(R.id.plus) as Button).isEnabled = false
            (findViewById<View>(R.id.plus) as Button).isPressed = false
        } else {
            if (!(findViewById<View>(R.id.minus) as Button).isEnabled &&
                (bpm > minBpm)) {
                (findViewById<View>(R.id.minus) as Button).isEnabled = true
            }
        }
    }

    /**
     * Mirror of maxBpmGuard: at or below 10 it disables minus, and otherwise it re-enables a
     * disabled plus when bpm is below 300.
     */
    private fun minBpmGuard() {
        if (bpm <= minBpm) {
            (findViewById<View>(R.id.minus) as Button).isEnabled = false
            (findViewById<View>(R.id.minus) as Button).isPressed = false
        } else {
            if (!(findViewById<View>(R.id.plus) as Button).isEnabled &&
                (bpm < maxBpm)) {
                (findViewById<View>(R.id.plus) as Button).isEnabled = true
            }
        }
    }

    override fun onKeyUp(keycode: Int, e: KeyEvent): Boolean {
        // Reads the stream level after any key release, but only the volume keys push it to the
        // bar. That keeps the bar in step with hardware volume changes.
        volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toShort()

        if (keycode == KeyEvent.KEYCODE_VOLUME_UP ||
        keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            (findViewById<View>(R.id.volumeBar) as SeekBar).progress = volume.toInt()
        }
        return super.onKeyUp(keycode, e)
    }

    override fun onBackPressed() {
        // Stops the metronome without creating a new task, then puts the music stream back to the
        // level read in onCreate before finishing.
        metroTask.stop()
        // メモリ保護
        Runtime.getRuntime().gc()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume.toInt(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
        finish()
    }

    /**
     * Plays one strike through the SoundBank singleton; none of the three MediaPlayer fields are
     * used.
     */
    internal fun mokugyoPlay() {
        SoundBank.getInstance().playSound()
    }

    /**
     * Index 0 plays the gong and 1 plays gatz; any other value does nothing. Either sound stops a
     * gong or gatz that is still playing, because both share gongPlayer.
     */
    private fun gongPlay(i: Int) {
        when (i) {
            0 -> {
                if (gongPlayer.isPlaying){
                    gongPlayer.pause()
                }
                gongPlayer.release()
                // The old player is released and a new one is created on each press, so the sound
                // restarts from the beginning.
                // Index 1 plays gatz through the same field, so stop-all reaches whichever sound
                // played last.
                gongPlayer = MediaPlayer.create(this@MainActivity, R.raw.gong)
                gongPlayer.start()
            }
            ///////////////
            // stopGong //
            /////////////

            1 -> {
                if (gongPlayer.isPlaying){
                    gongPlayer.pause()
                }
                gongPlayer.release()
                gongPlayer = MediaPlayer.create(this@MainActivity, R.raw.gatz)
                gongPlayer.start()
            }

            else -> {
                // do nothing
            }
        }
    }

    /**
     * Same release-and-recreate pattern as gongPlay: index 0 plays kang and 1 plays katz through
     * the shared kangPlayer, so each press restarts from the beginning and cuts off the other
     * sound.
     */
    private fun kangPlay(i:Int) {
        when (i) {
            0 -> {
                if (kangPlayer.isPlaying){
                    kangPlayer.pause()
                }
                kangPlayer.release()
                kangPlayer = MediaPlayer.create(this@MainActivity, R.raw.kang)
                kangPlayer.start()
            }
            ///////////////
            // stopKang //
            /////////////

            1 -> {
                if (kangPlayer.isPlaying){
                    kangPlayer.pause()
                }
                kangPlayer.release()
                kangPlayer = MediaPlayer.create(this@MainActivity, R.raw.katz)
                kangPlayer.start()
            }

            else -> {
                // do nothing
            }
        }
    }

    /* inner class start */
    internal inner class MetronomeAsyncTask {
        /**
         * Each instance owns one Metronome. Because stop sets this to null, an instance cannot be
         * restarted, and callers swap in a new one instead.
         */
        var metronome: Metronome? = Metronome()

        /**
         * Reads the outer bpm and byteArray at the moment it runs. Any exception from setBpm or
         * play is logged, and the coroutine ends quietly.
         */
        fun myTask() {
            try {
                metronome!!.setBpm(bpm)
                byteArray?.let { byteArray -> metronome!!.play(byteArray) }
            } catch (e: Exception) {
                Log.e(localClassName, "cant play metronome", e)
            }
        }

        /**
         * Can only be called once per instance; a second call finds metronome null.
         */
        fun stop() {
            metronome!!.stop()
            metronome = null
        }

        /**
         * Passes the new tempo and, when the sound bytes were loaded, asks the metronome to
         * recompute its silence from them.
         */
        fun setBpm(bpm: Short) {
            metronome!!.setBpm(bpm)
            byteArray?.let { byteArray -> metronome!!.calcSilence(byteArray) }
        }
    }
    /* inner class end */

    private fun loopSetAble() {
        (findViewById<View>(R.id.bpmBar) as SeekBar).visibility = View.VISIBLE
        (findViewById<View>(R.id.plus) as Button).visibility = View.VISIBLE
        (findViewById<View>(R.id.minus) as Button).visibility = View.VISIBLE
        (findViewById<View>(R.id.bpmText) as TextView).visibility = View.VISIBLE
        (findViewById<View>(R.id.bpmKanjiLabel) as TextView).visibility = View.VISIBLE
        (findViewById<View>(R.id.bpmTitleLabel) as TextView).visibility = View.VISIBLE
        (findViewById<View>(R.id.stopMokugyoButton) as ImageButton).visibility = View.VISIBLE
        (findViewById<View>(R.id.bpmBarLabel) as ImageView).visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps each view's layout space, so the rest of the screen does not shift when the
     * loop controls are hidden.
     */
    private fun loopSetDisable() {
        (findViewById<View>(R.id.bpmBar) as SeekBar).visibility = View.INVISIBLE
        (findViewById<View>(R.id.plus) as Button).visibility = View.INVISIBLE
        (findViewById<View>(R.id.minus) as Button).visibility = View.INVISIBLE
        (findViewById<View>(R.id.bpmText) as TextView).visibility = View.INVISIBLE
        (findViewById<View>(R.id.bpmKanjiLabel) as TextView).visibility = View.INVISIBLE
        (findViewById<View>(R.id.bpmTitleLabel) as TextView).visibility = View.INVISIBLE
        (findViewById<View>(R.id.stopMokugyoButton) as ImageButton).visibility = View.INVISIBLE
        (findViewById<View>(R.id.bpmBarLabel) as ImageView).visibility = View.INVISIBLE
    }

    /**
     * Setting progress to 60 - 10 = 50 also fires the bar listener, which runs the guards and so
     * re-enables any button disabled at a limit.
     */
    private fun bpmInit() {
        bpm = initBpm
        (findViewById<View>(R.id.bpmBar) as SeekBar).progress = (bpm- minBpm)
        (findViewById<View>(R.id.bpmText) as TextView).text = bpm.toString()
        metroTask.setBpm(bpm)
    }

    /**
     * requestReviewFlow completes asynchronously. Only a successful request yields the ReviewInfo
     * that launchReviewFlow needs, and each outcome is printed to standard output.
     */
    private fun reviewUp() {
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = request.result
                val flow = manager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener {
                    System.out.println("Review launch successful!!!")
                }
            } else {
                // reviewInfoのリクエスト失敗
                System.out.println("Review launch failure...")
            }
        }
    }
}
