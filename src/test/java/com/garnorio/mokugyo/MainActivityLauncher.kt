package com.garnorio.mokugyo

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The start: runs MainActivity under Robolectric as a device would (created, started, resumed,
 * visible) and prints each of its views. Run with `mvn -q test -Dtest=MainActivityLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityLauncher {
    @Test
    fun start() {
        // The host tells MediaPlayer how long each sound is; here every sound lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity shows:")
        printShown(activity.window.decorView)
    }

    private fun printShown(view: View) {
        if (view.id != View.NO_ID && view.resources.getResourcePackageName(view.id) == view.context.packageName) {
            val shown = if (view.isShown) "" else " (hidden)"
            println("  ${view.resources.getResourceEntryName(view.id)}: ${describe(view)}$shown")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printShown(view.getChildAt(i))
        }
    }

    private fun describe(view: View): String = when (view) {
        is CompoundButton -> "\"${view.text}\" ${if (view.isChecked) "on" else "off"}"
        is TextView -> "\"${view.text}\"" + if (view.isEnabled) "" else " (disabled)"
        is SeekBar -> "${view.progress} of ${view.max}"
        is ImageButton -> "image button"
        is ImageView -> "image"
        else -> view.javaClass.simpleName
    }
}
