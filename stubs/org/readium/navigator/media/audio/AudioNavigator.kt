// Stand-in for Readium kotlin-toolkit's AudioNavigator (org.readium.navigator.media.audio), which
// plays an audiobook's reading order through a media player: the stand-in plays without sound, its
// position moving with time at its speed, track after track, by the durations that the manifest
// gives (a track without one is skipped). Its locators hold the time as a "t=seconds" fragment.
package org.readium.navigator.media.audio

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.mediatype.MediaType

class AudioNavigator(publication: Publication, initialLocator: Locator?) : Navigator {

    /** [offset] and [duration] are in seconds, within track [index]. */
    data class Playback(val playing: Boolean, val index: Int, val offset: Double, val duration: Double)

    private val tracks = publication.readingOrder
    private val total = tracks.sumOf { it.duration ?: 0.0 }
    private val handler = Handler(Looper.getMainLooper())
    private val _playback = MutableStateFlow(Playback(false, 0, 0.0, tracks.firstOrNull()?.duration ?: 0.0))
    private val locator = MutableStateFlow(locatorOf(0, 0.0))

    val playback: StateFlow<Playback> = _playback
    override val currentLocator: StateFlow<Locator> = locator

    /** 1 is the normal pace. */
    var speed: Double = 1.0

    private val tick = object : Runnable {
        override fun run() {
            val p = _playback.value
            seek(p.index, p.offset + TICK_MS / 1000.0 * speed)
            if (_playback.value.playing) handler.postDelayed(this, TICK_MS)
        }
    }

    init {
        initialLocator?.let { go(it) }
    }

    fun play() {
        if (_playback.value.playing || tracks.isEmpty()) return
        _playback.value = _playback.value.copy(playing = true)
        handler.postDelayed(tick, TICK_MS)
    }

    fun pause() {
        handler.removeCallbacks(tick)
        _playback.value = _playback.value.copy(playing = false)
    }

    fun close() = pause()

    /** Goes to [offset] seconds into track [index]; past its end, into the next; it stops at the end. */
    fun seek(index: Int, offset: Double) {
        var i = index
        var t = offset.coerceAtLeast(0.0)
        while (i < tracks.size && t >= (tracks[i].duration ?: 0.0)) {
            t -= tracks[i].duration ?: 0.0
            i++
        }
        if (i >= tracks.size) {
            i = tracks.lastIndex.coerceAtLeast(0)
            t = tracks.getOrNull(i)?.duration ?: 0.0
            handler.removeCallbacks(tick)
            _playback.value = _playback.value.copy(playing = false)
        }
        _playback.value = _playback.value.copy(index = i, offset = t, duration = tracks.getOrNull(i)?.duration ?: 0.0)
        locator.value = locatorOf(i, t)
    }

    /** Moves [seconds] forward, or back when negative. */
    fun seekBy(seconds: Double) {
        val p = _playback.value
        seek(p.index, (p.offset + seconds).coerceAtLeast(0.0))
    }

    override fun go(locator: Locator, animated: Boolean): Boolean {
        val i = tracks.indexOfFirst { it.href.toString() == locator.href.toString().substringBefore('#') }
        if (i < 0) return false
        seek(i, locator.locations.fragments.firstNotNullOfOrNull { it.removePrefix("t=").toDoubleOrNull() } ?: 0.0)
        return true
    }

    private fun locatorOf(i: Int, offset: Double): Locator {
        val track = tracks[i]
        val before = tracks.take(i).sumOf { it.duration ?: 0.0 }
        return Locator(track.href, track.mediaType ?: MediaType("audio/mpeg")!!, track.title, Locator.Locations(
            fragments = listOf("t=${offset.toInt()}"),
            progression = track.duration?.takeIf { it > 0 }?.let { offset / it },
            position = i + 1,
            totalProgression = total.takeIf { it > 0 }?.let { (before + offset) / it }))
    }

    companion object {
        private const val TICK_MS = 500L
    }
}
