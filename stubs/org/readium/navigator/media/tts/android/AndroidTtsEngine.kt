// Stand-in for Readium kotlin-toolkit's AndroidTtsEngine (org.readium.navigator.media.tts.android),
// which speaks through Android's TextToSpeech: the stand-in speaks without sound, taking the time
// that reading the text would take (15 characters a second at speed 1), on the main looper. It has
// a voice for every language, so it never reports missing voice data.
package org.readium.navigator.media.tts.android

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech

class AndroidTtsEngine {

    /** 1 is the normal pace. */
    var speed: Double = 1.0

    private val handler = Handler(Looper.getMainLooper())
    private var speaking: Runnable? = null

    /** Speaks [text]; [onDone] runs when it has been said, unless [stop] comes first. */
    fun speak(text: String, onDone: () -> Unit) {
        stop()
        val done = Runnable { speaking = null; onDone() }
        speaking = done
        handler.postDelayed(done, (text.length * 1000 / (15 * speed)).toLong().coerceAtLeast(200))
    }

    fun stop() {
        speaking?.let { handler.removeCallbacks(it) }
        speaking = null
    }

    companion object {
        /** Opens the system's screen that installs voice data, where there is one. */
        fun requestInstallVoice(context: Context) {
            runCatching {
                context.startActivity(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
