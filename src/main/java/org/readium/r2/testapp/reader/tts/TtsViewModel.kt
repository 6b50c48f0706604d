package org.readium.r2.testapp.reader.tts

import android.content.Context
import android.database.ContentObserver
import android.graphics.Color
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.testapp.R
import org.readium.r2.testapp.reader.AudioReaderFragment
import org.readium.r2.testapp.reader.AudioReaderFragment.TimerOffOpt

/**
 * Reads the book aloud from where the reader is: the controls' state, the utterance read and its
 * highlight, the speed, the volume and the sleep timer.
 */
class TtsViewModel(
    private val context: Context,
    private val scope: CoroutineScope,
    private val publication: Publication
) {

    sealed class Event {
        class OnError(val error: Error) : Event()
        class OnMissingVoiceData(val language: Language) : Event()
    }

    class Error(private val message: String) {
        fun toUserError(): String = message
    }

    private val engine = AndroidTtsEngine()
    private var navigator: TtsNavigator? = null
    private var jobs = emptyList<Job>()

    private val _events = Channel<Event>(Channel.BUFFERED)
    val events: Flow<Event> = _events.receiveAsFlow()

    private val _showControls = MutableStateFlow(false)
    /** True while reading aloud has started and not been stopped. */
    val showControls: StateFlow<Boolean> = _showControls

    private val _visible = MutableStateFlow(true)
    /** False while the controls are drawn but hidden with the system bars. */
    val visible: StateFlow<Boolean> = _visible

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    private val _position = MutableStateFlow<Locator?>(null)
    /** The utterance being read. */
    val position: StateFlow<Locator?> = _position

    private val _highlight = MutableStateFlow<List<Decoration>>(emptyList())
    val highlight: StateFlow<List<Decoration>> = _highlight

    private val _speed = MutableStateFlow(1.0)
    val speed: StateFlow<Double> = _speed

    fun start(navigator: Navigator) {
        stop()
        val tts = TtsNavigator(publication, navigator.currentLocator.value, engine)
        if (tts.utterance.value == null) {
            _events.trySend(Event.OnError(Error(context.getString(R.string.tts_error_no_text))))
            tts.close()
            return
        }
        this.navigator = tts
        jobs = listOf(
            scope.launch {
                tts.utterance.filterNotNull().collect {
                    _position.value = it
                    _highlight.value = listOf(Decoration("tts", it, Decoration.Style.Highlight(HIGHLIGHT_TINT)))
                }
            },
            scope.launch { tts.playing.collect { _isPlaying.value = it } }
        )
        _showControls.value = true
        tts.play()
    }

    fun play() {
        navigator?.play()
    }

    fun pause() {
        navigator?.pause()
    }

    fun previous() {
        navigator?.skipToPreviousUtterance()
    }

    fun next() {
        navigator?.skipToNextUtterance()
    }

    fun stop() {
        navigator?.close()
        navigator = null
        jobs.forEach { it.cancel() }
        _isPlaying.value = false
        _showControls.value = false
        _highlight.value = emptyList()
        cancelTimerOff()
        stopVolumeObserver()
    }

    /** Shows or hides the controls, as the system bars are. */
    fun showControls(visible: Boolean) {
        _visible.value = visible
    }

    fun setSpeed(speed: Double) {
        engine.speed = speed
        _speed.value = speed
    }

    // Volume, of the music stream that the speech plays on

    private val _volume = MutableStateFlow(0f)
    val volume: StateFlow<Float> = _volume
    private var volumeObserver: ContentObserver? = null

    private fun audio(context: Context) = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun getSystemVolumeRange(context: Context): Pair<Float, Float> =
        audio(context).getStreamMinVolume(AudioManager.STREAM_MUSIC).toFloat() to
            audio(context).getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()

    fun setVolume(volume: Float, context: Context) {
        audio(context).setStreamVolume(AudioManager.STREAM_MUSIC, volume.roundToInt(), 0)
        _volume.value = volume
    }

    fun updateCurrentVolumeFromSystem(context: Context) {
        _volume.value = audio(context).getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
    }

    /** Follows volume changes made elsewhere (the device's keys) until reading aloud stops. */
    fun startVolumeObserver(context: Context) {
        if (volumeObserver != null) return
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = updateCurrentVolumeFromSystem(context)
        }
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        volumeObserver = observer
    }

    private fun stopVolumeObserver() {
        volumeObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        volumeObserver = null
    }

    // Sleep timer: reading pauses when it runs out

    var timerOffOpt = TimerOffOpt.OFF
    /** What is left of the timer, -1 when it is off. */
    var timerOffMillisUntilFinished: Long = -1
    /** What the controls show of the timer: off, or the time left. */
    val timerOffLabel = MutableStateFlow("")
    private val playingTimer = AtomicBoolean(false)
    private var timerJob: Job? = null

    /** Whether the timer counts down; it stops counting when it has paused reading. */
    fun isPlayingTimer(): AtomicBoolean = playingTimer

    /** Sets the timer to [opt] (SET_MANUAL keeps the time set by hand) and starts it. */
    fun updateTimerOff(opt: TimerOffOpt, context: Context) {
        timerOffOpt = opt
        if (opt != TimerOffOpt.SET_MANUAL) timerOffMillisUntilFinished = if (opt == TimerOffOpt.OFF) -1 else opt.minutes * 60_000L
        if (opt == TimerOffOpt.OFF) cancelTimerOff()
        timerOffLabel.value = timerLabel(context)
        if (timerOffMillisUntilFinished > 0 && timerJob == null) startTimerOff(context, null)
    }

    /** (Re)starts the countdown from [millis], or from what is left of it. */
    fun startTimerOff(context: Context, millis: Long?) {
        cancelTimerOff()
        millis?.let { timerOffMillisUntilFinished = it }
        if (timerOffMillisUntilFinished <= 0) return
        playingTimer.set(true)
        timerJob = scope.launch {
            while (timerOffMillisUntilFinished > 0) {
                delay(1000)
                if (playingTimer.get()) timerOffMillisUntilFinished = (timerOffMillisUntilFinished - 1000).coerceAtLeast(0)
                timerOffLabel.value = timerLabel(context)
            }
            playingTimer.set(false)
            pause()
            timerJob = null
            updateTimerOff(TimerOffOpt.OFF, context)
        }
    }

    fun cancelTimerOff() {
        timerJob?.cancel()
        timerJob = null
    }

    private fun timerLabel(context: Context): String =
        if (timerOffMillisUntilFinished < 0) context.getString(TimerOffOpt.OFF.label)
        else AudioReaderFragment.formatTime(timerOffMillisUntilFinished / 1000)

    companion object {
        private val HIGHLIGHT_TINT = Color.rgb(255, 235, 59)
    }
}
