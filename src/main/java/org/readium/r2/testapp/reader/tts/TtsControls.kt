/*
 * Draws a floating card of text-to-speech controls: a volume slider, previous/play-pause/stop/next
 * buttons, a sleep-timer label with its option menu, and a settings button. The first TtsControls
 * overload reads showControls and isPlaying from the model, and only while controls are shown does
 * it call the second overload with play/pause already routed to the model. On entering
 * composition, the second overload resets the timer to OFF and syncs volume from the system once.
 * Timer and volume actions call the model directly; the other buttons use the passed callbacks.
 * CustomTimerDialog and TimeField collect hours, minutes and seconds, clamp them, and pass the
 * total in milliseconds to a confirm callback that sets a manual timer.
 */
package org.readium.r2.testapp.reader.tts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.readium.r2.testapp.R
import org.readium.r2.testapp.reader.AudioReaderFragment
import org.readium.r2.testapp.utils.extensions.asStateWhenStarted

/**
 * Entry overload: draws nothing while showControls is false, so the card leaves the layout
 * entirely rather than just being hidden.
 */
@Composable
fun TtsControls(
    model: TtsViewModel,
    onPreferences: () -> Unit,
    modifier: Modifier = Modifier
) {
    val showControls = model.showControls.asStateWhenStarted()
    val playing = model.isPlaying.asStateWhenStarted()
    if (showControls.value) {
        // onPlayPause reads playing.value at click time, not at composition, so a tap pauses when
        // the model reports playing and plays otherwise; stop, previous and next are bound
        // straight to the model.
        TtsControls(
            model = model,
            playing = playing.value,
            onPlayPause = { if (playing.value) model.pause() else model.play() },
            onStop = model::stop,
            onPrevious = model::previous,
            onNext = model::next,
            onPreferences = onPreferences,
            modifier = modifier
        )
    }
}

/**
 * Here playing only selects the play or pause icon; what a tap does is decided by the callbacks
 * passed in.
 */
@Composable
fun TtsControls(
    model: TtsViewModel,
    playing: Boolean,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onPreferences: () -> Unit,
    modifier: Modifier = Modifier
) {

    // This scope belongs to this composition and is handed to the timer menu helper, so any
    // coroutine launched in it is cancelled when the controls leave composition.
    val coroutineScope = rememberCoroutineScope()
    val buttonSize = 40.dp

    // Kept as MutableState objects and also delegated to local vars, so the same state can be
    // passed to TimerMenuItems; writes made there and writes made here recompose the same menu and
    // dialog.
    val timerOptionsExpanded = remember { mutableStateOf(false) }
    var showTimerOptions by timerOptionsExpanded
    val timerOffState = model.timerOffLabel.collectAsState()
    val customDialogShown = remember { mutableStateOf(false) }
    var showCustomDialog by customDialogShown
    val context = LocalContext.current

    // Keyed on Unit, so this runs once each time the card enters composition, not on
    // recomposition. The timer goes back to OFF with -1 remaining milliseconds, and cancelTimerOff
    // runs before updateTimerOff applies that option. The volume is read from the system before
    // the observer starts, so the slider begins at the current level.
    LaunchedEffect(Unit) {
        model.timerOffOpt = AudioReaderFragment.TimerOffOpt.OFF
        model.timerOffMillisUntilFinished = -1

        model.cancelTimerOff()
        model.updateTimerOff(model.timerOffOpt, context)
        model.isPlayingTimer().set(true)

        model.updateCurrentVolumeFromSystem(context)
        model.startVolumeObserver(context)
    }

    // Menu entries in display order, each pairing a label resource with the option it applies;
    // SET_MANUAL is last.
    val timerOptions = listOf(
        Pair(R.string.timer_off_opt_off, AudioReaderFragment.TimerOffOpt.OFF),
        Pair(R.string.timer_off_opt_5, AudioReaderFragment.TimerOffOpt._5M),
        Pair(R.string.timer_off_opt_15, AudioReaderFragment.TimerOffOpt._15M),
        Pair(R.string.timer_off_opt_30, AudioReaderFragment.TimerOffOpt._30M),
        Pair(R.string.timer_off_opt_45, AudioReaderFragment.TimerOffOpt._45M),
        Pair(R.string.timer_off_opt_60, AudioReaderFragment.TimerOffOpt._60M),
        Pair(R.string.timer_off_opt_90, AudioReaderFragment.TimerOffOpt._90M),
        Pair(R.string.timer_off_opt_120, AudioReaderFragment.TimerOffOpt._120M),
        Pair(R.string.timer_off_opt_manual, AudioReaderFragment.TimerOffOpt.SET_MANUAL)
    )

    // The slider shows model.volume and writes through setVolume, so the thumb moves only when the
    // model updates that state.
    val volumeState = model.volume.collectAsState()
    val onVolumeChange: (Float) -> Unit = { newVolume ->
        model.setVolume(newVolume, context)
    }

    // Toma los límites de volumen reportados por el sistema
    val (systemMin, systemMax) = model.getSystemVolumeRange(context)

    // When visible is false the card is drawn at alpha 0 and each control is disabled, so it keeps
    // its space in the layout but ignores taps.
    val visibilityState = model.visible.collectAsState()
    Card(
        modifier = if (visibilityState.value) modifier else modifier.alpha(0f),
        colors = CardDefaults.cardColors(containerColor = Color.LightGray.copy(alpha = 0.9f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Si es 0..15 → enteros; si es 0..1 → continuo
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 0.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(id = R.string.volume),
                        modifier = Modifier,
                        color = Color.Black,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )

                    // toInt truncates both bounds before subtracting, so a 0..15 range gives 15 -
                    // 0 - 1 = 14 inner stops, which is 16 positions, while 0..1 gives 1 - 0 - 1 =
                    // 0.
                    val steps = systemMax.toInt() - systemMin.toInt() - 1

                    Slider(
                        value = volumeState.value,
                        onValueChange = onVolumeChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .absolutePadding(left = 8.dp),
                        enabled = visibilityState.value,
                        valueRange = systemMin..systemMax,
                        // Sin steps para valores fraccionales; con steps=0 es continuo
                        steps = steps,
                        colors = SliderDefaults.colors(
                            thumbColor = Color.Black,
                            activeTrackColor = Color.Black,
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onPrevious,
                    enabled = visibilityState.value
                ) {
                    Icon(
                        modifier = Modifier.size(buttonSize),
                        imageVector = Icons.Filled.FastRewind,
                        contentDescription = stringResource(id = R.string.back),
                        tint = Color.Black
                    )
                }

                // The click always goes to onPlayPause; only the icon and its description depend
                // on playing.
                IconButton(onClick = onPlayPause, enabled = visibilityState.value) {
                    if (playing) {
                        Icon(
                            modifier = Modifier.size(buttonSize),
                            imageVector = Icons.Filled.Pause,
                            contentDescription = stringResource(id = R.string.tts_menu_pause),
                            tint = Color.Black
                        )
                    } else {
                        Icon(
                            modifier = Modifier.size(buttonSize),
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = stringResource(id = R.string.tts_menu_play),
                            tint = Color.Black
                        )
                    }
                }

                IconButton(onClick = onStop, enabled = visibilityState.value) {
                    Icon(
                        modifier = Modifier.size(buttonSize),
                        imageVector = Icons.Filled.Stop,
                        contentDescription = stringResource(id = R.string.tts_menu_stop),
                        tint = Color.Black
                    )
                }

                IconButton(
                    onClick = onNext,
                    enabled = visibilityState.value
                ) {
                    Icon(
                        modifier = Modifier.size(buttonSize),
                        imageVector = Icons.Filled.FastForward,
                        contentDescription = stringResource(id = R.string.next),
                        tint = Color.Black
                    )
                }

                Spacer(modifier = Modifier.size(8.dp))

                Box(
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The label text comes from the model's timerOffLabel flow, and each tap flips
                    // the menu, so a second tap closes it.
                    Text(
                        text = timerOffState.value,
                        modifier = Modifier
                            .background(Color.Transparent)
                            .clickable(enabled = visibilityState.value) {
                                showTimerOptions = !showTimerOptions
                            },
                        color = Color.Black,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )

                    // A tap outside the menu or the back key closes it through onDismissRequest.
                    DropdownMenu(
                        expanded = showTimerOptions,
                        onDismissRequest = { showTimerOptions = false }
                    ) {
                        // A tap applies its option (the manual one opens the custom dialog).
                        with(TimerMenuItems(timerOptions, timerOptionsExpanded, customDialogShown, coroutineScope, model, context)) {
                            invoke()
                        }
                    }

                    // The dialog stays on screen until Cancel, a dismiss, or a confirmed duration
                    // clears showCustomDialog.
                    if (showCustomDialog) {
                        // A negative value returns early, so the dialog stays open. For any other
                        // value, the option is set to SET_MANUAL and the duration is stored on the
                        // model before cancelTimerOff and updateTimerOff run.
                        CustomTimerDialog(
                            onDismiss = { showCustomDialog = false },
                            onConfirm = { millis ->
                                if (millis < 0L) return@CustomTimerDialog

                                if (millis >= 0L) {
                                    model.timerOffOpt = AudioReaderFragment.TimerOffOpt.SET_MANUAL
                                    model.timerOffMillisUntilFinished = millis

                                    model.cancelTimerOff()
                                    model.updateTimerOff(AudioReaderFragment.TimerOffOpt.SET_MANUAL, context)
                                }
                                showCustomDialog = false
                            }
                        )
                    }
                }

                Spacer(modifier = Modifier.size(8.dp))
                IconButton(onClick = onPreferences, enabled = visibilityState.value) {
                    Icon(
                        modifier = Modifier.size(buttonSize),
                        imageVector = Icons.Filled.Settings,
                        contentDescription = stringResource(id = R.string.tts_menu_settings),
                        tint = Color.Black
                    )
                }
            }
        }
    }
}

/**
 * The three fields start empty each time the dialog enters composition, because their text lives
 * in remember inside it.
 */
@Composable
fun CustomTimerDialog(
    onDismiss: () -> Unit,
    onConfirm: (Long) -> Unit
) {
    var hours by remember { mutableStateOf("") }
    var minutes by remember { mutableStateOf("") }
    var seconds by remember { mutableStateOf("") }

    val round = 20.dp
    val defaultPadding = 8.dp
    val dialogShape = RoundedCornerShape(round)
    val dialogModifier = Modifier.padding(defaultPadding)

    // Parses the text and clamps it to 0..limit; empty or non-numeric text becomes "0". For
    // example, ("75", 59) gives "59" and ("", 12) gives "0".
    fun limitInput(value: String, limit: Int): String {
        val number = value.toIntOrNull()?.coerceIn(0, limit) ?: 0
        return number.toString()
    }

    // Confirm turns the fields into milliseconds: 1 h 30 min 5 s gives (3600 + 1800 + 5) * 1000 =
    // 5,405,000. The clamps cap the total at 12:59:59, which is 46,799,000 ms.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (hours.isEmpty() && minutes.isEmpty() && seconds.isEmpty()) {
                    // When all three fields are empty, -1 is sent, and the caller returns without
                    // closing the dialog. The later all-zero check matches when every field is
                    // zero or empty, so it also leaves the dialog open.
                    onConfirm(-1L)
                    // Returning here skips the all-zero check and the conversion, so only the -1
                    // sentinel reaches the caller.
                    return@TextButton
                }
                if ((hours.toIntOrNull() ?: 0) == 0 &&
                    (minutes.toIntOrNull() ?: 0) == 0 &&
                    (seconds.toIntOrNull() ?: 0) == 0)
                    return@TextButton

                val h = limitInput(hours, 12)
                val m = limitInput(minutes, 59)
                val s = limitInput(seconds, 59)

                val newMillis = (h.toLong() * 3600L + m.toLong() * 60L + s.toLong()) * 1000L

                onConfirm(newMillis)
            }) { Text("Aceptar") }
        },
        modifier = dialogModifier,
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Fijar temporizador") },
        text = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Each field's handler clamps on every keystroke, so the text shown never exceeds
                // its cap.
                TimeField(
                    label = stringResource(id = R.string.timer_off_hint_set_manual_hour),
                    value = hours,
                ) { newValue ->
                    // A cleared field stays empty; a text that is not a number leaves the field as it was.
                    if (newValue.isEmpty()) hours = ""
                    var number = newValue.toIntOrNull() ?: return@TimeField
                    // Same cap that limitInput applies to hours at confirm time.
                    val maxLimit = 12

                    // Typing "130" stores "12".
                    if (number > maxLimit)
                        number = maxLimit

                    // Writing back number.toString() also drops leading zeros, so "05" shows as
                    // "5".
                    hours = number.toString()
                }

                // Minutes follow the hours rules with a cap of 59.
                TimeField(
                    label = stringResource(id = R.string.timer_off_hint_set_manual_minute),
                    value = minutes,
                ) { newValue ->
                    if (newValue.isEmpty()) minutes = ""
                    var number = newValue.toIntOrNull() ?: return@TimeField
                    // Same cap that limitInput applies to minutes at confirm time.
                    val maxLimit = 59

                    // Typing "75" stores "59".
                    if (number > maxLimit)
                        number = maxLimit

                    minutes = number.toString()
                }

                // Seconds follow the same rules as minutes.
                TimeField(
                    label = stringResource(id = R.string.timer_off_hint_set_manual_second),
                    value = seconds,
                ) { newValue ->
                    if (newValue.isEmpty()) seconds = ""
                    var number = newValue.toIntOrNull() ?: return@TimeField
                    // Same cap that limitInput applies to seconds at confirm time.
                    val maxLimit = 59

                    if (number > maxLimit)
                        number = maxLimit

                    seconds = number.toString()
                }
            }
        },
        shape = dialogShape,
    )
}

/**
 * Shows a label above a 50 dp single-line text field with a numeric keyboard; the field does no
 * filtering itself.
 */
@Composable
fun TimeField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(4.dp))

        // The shown text is whatever value the caller passes back, so an edit the handler rejects
        // leaves the field unchanged on screen.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.width(50.dp),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = TextFieldDefaults.colors(
                cursorColor = Color.Black,
                focusedIndicatorColor = Color.Black,
                unfocusedIndicatorColor = Color.Gray,
                disabledIndicatorColor = Color.LightGray
            ),
            singleLine = true
        )
    }
}
