package com.garnorio.mokugyo

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/**
 * Plays a 16-bit mono PCM stroke once per beat: each stroke is followed by silence so that the two
 * together last 60 / bpm seconds. play loops on the calling thread until stop().
 */
class Metronome {
    @Volatile private var bpm: Short = 60
    @Volatile private var silence = ByteArray(0)
    @Volatile private var stopped = false

    fun setBpm(bpm: Short) {
        this.bpm = bpm
    }

    /** Works out the silence after [sound] for the current bpm: never below zero, whole frames. */
    fun calcSilence(sound: ByteArray) {
        val beatFrames = SAMPLE_RATE * 60L / bpm
        val silenceFrames = maxOf(0L, beatFrames - sound.size / BYTES_PER_FRAME)
        silence = ByteArray((silenceFrames * BYTES_PER_FRAME).toInt())
    }

    fun play(sound: ByteArray) {
        calcSilence(sound)
        val track = AudioTrack(
            AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
            AudioTrack.MODE_STREAM
        )
        track.play()
        while (!stopped) {
            track.write(sound, 0, sound.size)
            val gap = silence
            track.write(gap, 0, gap.size)
        }
        track.stop()
        track.release()
    }

    fun stop() {
        stopped = true
    }

    companion object {
        /** The sample rate of res/raw/mokugyo.wav. */
        private const val SAMPLE_RATE = 44100
        private const val BYTES_PER_FRAME = 2
    }
}
