/*
 * Drives an AudioNavigator from a plain view UI. Clicks and seek-bar drags call the navigator
 * directly. The navigator's playback flow repaints the play button, the timeline and the time
 * labels, and its current locator is saved through the shared model; both happen only while the
 * view is started. The seeking flag links the timeline listener to the playback collector. A
 * CountDownTimer tied to the view pauses the navigator when it runs out. The navigator lives from
 * onCreate to onDestroy, which is longer than the view and its binding.
 */
package org.readium.r2.testapp.reader

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.SeekBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import org.readium.navigator.media.audio.AudioNavigator
import org.readium.r2.testapp.R
import org.readium.r2.testapp.databinding.FragmentAudiobookBinding
import org.readium.r2.testapp.databinding.ManualTimerDialogBinding
import org.readium.r2.testapp.utils.extensions.throttleLatest
import org.readium.r2.testapp.utils.viewLifecycle

/** Plays an audiobook: play and pause, skips, the timeline, the speed, the volume and a sleep timer. */
class AudioReaderFragment : BaseReaderFragment(), SeekBar.OnSeekBarChangeListener {

    /** The sleep timer's choices; SET_MANUAL asks for hours, minutes and seconds. */
    enum class TimerOffOpt(val minutes: Int, @StringRes val label: Int) {
        /**
         * Declaration order sets each option's ordinal, and the timer menu uses the ordinal as the
         * item id. OFF and SET_MANUAL carry 0 minutes and are handled apart from the timed
         * options.
         */
        OFF(0, R.string.timer_off_opt_off),
        _5M(5, R.string.timer_off_opt_5),
        _15M(15, R.string.timer_off_opt_15),
        _30M(30, R.string.timer_off_opt_30),
        _45M(45, R.string.timer_off_opt_45),
        _60M(60, R.string.timer_off_opt_60),
        _90M(90, R.string.timer_off_opt_90),
        _120M(120, R.string.timer_off_opt_120),
        SET_MANUAL(0, R.string.timer_off_opt_manual)
    }

    /**
     * Created in onCreate rather than with the view, so playback carries on across view recreation
     * until onDestroy closes it.
     */
    override lateinit var navigator: AudioNavigator

    private var binding: FragmentAudiobookBinding by viewLifecycle()
    private var timerOff: CountDownTimer? = null
    /**
     * True while the user drags the timeline, so playback updates don't pull the thumb away from
     * the finger.
     */
    private var seeking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts from the publication and the saved location held by the activity's shared model.
        navigator = AudioNavigator(model.publication, model.initialLocation)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAudiobookBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.publicationTitle.text = model.publication.metadata.title
        binding.playPause.setOnClickListener {
            if (navigator.playback.value.playing) navigator.pause() else navigator.play()
        }
        binding.skipForward.setOnClickListener { navigator.seekBy(SKIP_SECONDS) }
        binding.skipBackward.setOnClickListener { navigator.seekBy(-SKIP_SECONDS) }
        binding.playSpeed.setOnClickListener {
            // Steps to the next entry of SPEEDS and wraps at the end: 2.0 becomes 0.75, then 1.0.
            // A speed not in the list gives indexOf -1, and (-1 + 1) % 5 = 0 resets it to 1.0.
            navigator.speed = SPEEDS[(SPEEDS.indexOf(navigator.speed) + 1) % SPEEDS.size]
            binding.playSpeed.text = "${navigator.speed}x"
        }
        binding.playSpeed.text = "${navigator.speed}x"
        binding.timelineBar.setOnSeekBarChangeListener(this)
        binding.timerOff.setText(TimerOffOpt.OFF.label)
        binding.timerOff.setOnClickListener { showTimerMenu() }

        val audio = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The bar works in the music stream's own volume steps, read once when the view is
        // created.
        binding.volumeBar.max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        binding.volumeBar.progress = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        binding.volumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are written to the system, with no flags, so setting progress in
                // code doesn't feed back into the stream.
                if (fromUser) audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // repeatOnLifecycle cancels both collectors when the view stops and restarts them when it
        // starts again.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Launched as a child so it runs alongside the progression collector below, which
                // suspends the enclosing block.
                launch {
                    navigator.playback.collect { playback ->
                        binding.playPause.setImageResource(
                            if (playback.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
                        binding.timelineBar.max = playback.duration.toInt()
                        // Skipped while the user drags, so the thumb stays under the finger until
                        // onStopTrackingTouch seeks.
                        if (!seeking) binding.timelineBar.progress = playback.offset.toInt()
                        binding.timelinePosition.text = formatTime(playback.offset.toLong())
                        binding.timelineDuration.text = formatTime(playback.duration.toLong())
                    }
                }
                // Each locator that passes throttleLatest with SAVE_PERIOD is saved as the book's
                // progression through the model.
                navigator.currentLocator.throttleLatest(SAVE_PERIOD).collect { model.saveProgression(it) }
            }
        }
    }

    /**
     * During a drag this shows the time under the thumb without seeking yet.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) binding.timelinePosition.text = formatTime(progress.toLong())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        seeking = true
    }

    /**
     * Seeks once, on release, within the resource playing now, using the bar's progress in the
     * same units as the playback offset.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        seeking = false
        navigator.seek(navigator.playback.value.index, seekBar.progress.toDouble())
    }

    private fun showTimerMenu() {
        val menu = PopupMenu(requireContext(), binding.timerOff)
        // Item ids are the options' ordinals, so values()[item.itemId] maps a click back to its
        // option.
        TimerOffOpt.values().forEach { menu.menu.add(0, it.ordinal, it.ordinal, it.label) }
        menu.setOnMenuItemClickListener { item ->
            when (val opt = TimerOffOpt.values()[item.itemId]) {
                // -1 cancels any running timer and leaves it off.
                TimerOffOpt.OFF -> startTimerOff(-1)
                TimerOffOpt.SET_MANUAL -> showManualTimerDialog()
                else -> startTimerOff(opt.minutes * 60_000L)
            }
            true
        }
        menu.show()
    }

    private fun showManualTimerDialog() {
        val dialog = ManualTimerDialogBinding.inflate(layoutInflater)
        AlertDialog.Builder(requireContext())
            .setView(dialog.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val h = dialog.inputHours.text.toString().toLongOrNull() ?: 0
                val m = dialog.inputMinutes.text.toString().toLongOrNull() ?: 0
                val s = dialog.inputSeconds.text.toString().toLongOrNull() ?: 0
                // Blank or non-numeric fields count as 0. For example, 1 h, 30 m and 15 s give
                // (3600 + 1800 + 15) × 1000 = 5,415,000 ms. All zeros give 0, which turns the
                // timer off.
                startTimerOff((h * 3600 + m * 60 + s) * 1000)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Pauses the book after [millis]; none or less turns the timer off. */
    private fun startTimerOff(millis: Long) {
        // Any earlier countdown is cancelled and the label reset first, so only one countdown runs
        // at a time.
        timerOff?.cancel()
        timerOff = null
        binding.timerOff.setText(TimerOffOpt.OFF.label)
        if (millis <= 0) return
        timerOff = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: 4,500 ms left gives 5,499 / 1000 = 5, shown as 0:05.
                binding.timerOff.text = formatTime((millisUntilFinished + 999) / 1000)
            }

            // When time runs out, playback pauses and the button goes back to the OFF label.
            override fun onFinish() {
                navigator.pause()
                timerOff = null
                binding.timerOff.setText(TimerOffOpt.OFF.label)
            }
        }.start()
    }

    override fun onDestroyView() {
        // Cancelled with the view, because onTick and onFinish write to that view's binding.
        timerOff?.cancel()
        timerOff = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The navigator outlives the view, so it is closed only here, when the fragment itself
        // goes.
        navigator.close()
        super.onDestroy()
    }

    /**
     * In formatTime, 3725 s gives 1:02:05 and 125 s gives 2:05; below an hour the minutes are not
     * padded.
     */
    companion object {
        private const val SKIP_SECONDS = 30.0
        private val SPEEDS = listOf(1.0, 1.25, 1.5, 2.0, 0.75)
        private val SAVE_PERIOD = 5.seconds

        /** h:mm:ss, or m:ss under an hour. */
        fun formatTime(seconds: Long): String =
            if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
            else "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
