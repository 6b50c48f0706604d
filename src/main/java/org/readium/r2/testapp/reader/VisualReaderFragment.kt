/*
 * Hosts a visual navigator on a reader screen and adds reading aids on top of it: previous and
 * next resource buttons, a progress bar, TTS controls, and popups for highlights, notes,
 * footnotes, copying, translation and quotes. A tap on the navigator toggles the system UI and
 * shows the resource buttons, which a countdown of about seven seconds hides again. Before leaving
 * an EPUB resource, the current locator is cached under that resource's href. On arriving at a
 * resource, by button or through a ReaderViewModel command, the cached locator is used when
 * present, so reading resumes where it stopped. Two java.util.Timer tasks post work to the main
 * thread: one saves that locator every second and one refreshes the progress bar every two
 * seconds. onDestroyView cancels both timers together with the countdown, while model flows keep
 * the highlight, search and TTS decorations up to date.
 */
package org.readium.r2.testapp.reader

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.ActionMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import com.daimajia.numberprogressbar.NumberProgressBar
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.readium.adapter.pdfium.navigator.PdfiumSettings
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.image.ImageNavigatorFragment
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.util.BaseActionModeCallback
import org.readium.r2.navigator.util.DirectionalNavigationAdapter
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Language
import org.readium.r2.testapp.R
import org.readium.r2.testapp.data.model.Highlight
import org.readium.r2.testapp.databinding.FragmentReaderBinding
import org.readium.r2.testapp.domain.OnCreateQuoteR23Event
import org.readium.r2.testapp.reader.tts.TtsControls
import org.readium.r2.testapp.reader.tts.TtsPreferencesBottomSheetDialogFragment
import org.readium.r2.testapp.reader.tts.TtsViewModel
import org.readium.r2.testapp.utils.FlowObserver
import org.readium.r2.testapp.utils.clearPadding
import org.readium.r2.testapp.utils.hideSystemUi
import org.readium.r2.testapp.utils.padSystemUi
import org.readium.r2.testapp.utils.showSystemUi
import org.readium.r2.testapp.utils.toggleSystemUi
import org.readium.r2.testapp.utils.viewLifecycle
import org.readium.r2.testapp.utils.extensions.confirmDialog
import org.readium.r2.testapp.utils.extensions.throttleLatest

/**
 * Base for readers whose navigator is also a Fragment, an OverflowableNavigator and a
 * VisualNavigator. onViewCreated casts navigator to each of these types without checking, so a
 * navigator lacking one of them throws a ClassCastException there.
 */
@ExperimentalReadiumApi
abstract class VisualReaderFragment : BaseReaderFragment() {

    protected var binding: FragmentReaderBinding by viewLifecycle()

    /**
     * Same object as navigator, held as a Fragment so that isHidden can decide system UI
     * visibility, padding and whether the chapter buttons appear.
     */
    private lateinit var navigatorFragment: Fragment

    /**
     * The highlight popup currently open, if any. showHighlightPopup opens nothing while this one
     * is showing, and the tint and delete actions dismiss it.
     */
    private var popupWindow: PopupWindow? = null
    private var mode: ActionMode? = null
    /**
     * Filled from binding on each call to showChapterButton. The countdown reads these on every
     * tick, which is why the countdown is started only after this assignment.
     */
    private lateinit var layoutPrevChapter: LinearLayout
    private lateinit var layoutNextChapter: LinearLayout
    /**
     * Countdown that keeps the chapter buttons on screen. initTimerChapterButton replaces it after
     * each tap or button press.
     */
    private var timerChapterButton: CountDownTimer? = null
    /**
     * One-second timer that keeps CHAPTER_LOCATION_CACHE current; cancelled and cleared in
     * onDestroyView.
     */
    private var timerSaveLocation: Timer? = null
    /**
     * Two-second timer that refreshes the progress bar; it stays null when the navigator type gets
     * no bar.
     */
    private var timerProgressBar: Timer? = null
    /**
     * Length in milliseconds of the next countdown. It is reset to MILLIS_TO_HIDING_CHAPTER_BUTTON
     * before every restart, so the starting -1 is never used.
     */
    private val millisUntilHidingChapterButton = AtomicLong(-1)
    /**
     * 7000 ms, so the buttons vanish about seven seconds after the last tap or chapter press.
     */
    private val MILLIS_TO_HIDING_CHAPTER_BUTTON: Long = 7000
    /**
     * Maps a resource href, as a string, to the latest locator seen in that resource. Only EPUB
     * navigators fill it. It is a field of the fragment rather than of the view, so its entries
     * outlive a view recreation.
     */
    private val CHAPTER_LOCATION_CACHE = HashMap<String, Locator>()
    private lateinit var progressBar: NumberProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the Fragment attaches the returned root itself.
        binding = FragmentReaderBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Kept for the isHidden checks in showChapterButton and in the system UI helpers.
        navigatorFragment = navigator as Fragment

        (navigator as OverflowableNavigator).apply {
            // Registers Readium's directional adapter so that input on this navigator can turn its
            // pages.
            addInputListener(DirectionalNavigationAdapter(this))
        }

        (navigator as VisualNavigator).apply {
            // Handle tap events
            addInputListener(object : InputListener {
                // Any tap that reaches this listener toggles the system bars and shows the chapter
                // buttons again with a fresh countdown. Returning true marks the tap as handled.
                override fun onTap(event: TapEvent): Boolean {
                    requireActivity().toggleSystemUi()
                    showChapterButton()

                    return true
                }
            }
            )
        }

        // Starts the progression, decoration and TTS observers before the listeners and timers
        // below are set up.
        setupObservers()


        // Showing or hiding child fragments can change whether the navigator is hidden, so system
        // UI visibility is recomputed on every back stack change.
        childFragmentManager.addOnBackStackChangedListener {
            updateSystemUiVisibility()
        }

        // Reapplies padding whenever the insets change; updateSystemUiVisibility triggers this
        // through requestApplyInsets. The insets are returned unconsumed, so child views still
        // receive them.
        binding.fragmentReaderContainer.setOnApplyWindowInsetsListener { container, insets ->
            updateSystemUiPadding(container, insets)
            insets
        }

        // Compose content drawn over the navigator. It recomposes when disableTouches changes,
        // because that property is snapshot state.
        binding.overlay.setContent {
            // Intercepts touch gestures while TTS is playing.
            if (disableTouches) {
                // This full-size box comes first, so it lies under the controls. While TTS plays
                // it catches taps, which then only toggle the system UI and do not reach the
                // navigator.
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            detectTapGestures {
                                requireActivity().toggleSystemUi()
                            }
                        }
                )
            }
            // systemBarsPadding keeps the TTS controls clear of the status and navigation bars.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
            ) {
                Overlay()
            }
        }

        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    // The TTS item is shown only when the model offers TTS, which keeps the
                    // checkNotNull below from failing.
                    menu.findItem(R.id.tts).isVisible = model.tts != null
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean =
                    when (menuItem.itemId) {
                        R.id.tts -> {
                            // Reading starts from the navigator, which the TTS model can query for
                            // the current position.
                            checkNotNull(model.tts).start(navigator)
                            true
                        }
                        else -> false
                    }
            },
            viewLifecycleOwner
        )
        // Commands from ReaderViewModel. Before a move to another resource, the current EPUB
        // position is cached. After the move, the cached position for the new resource, if there
        // is one, is restored. Other command types are ignored here.
        model.visualFragmentChannel.receive(viewLifecycleOwner) { event ->
            when (event) {
                is ReaderViewModel.VisualFragmentCommand.ShowPopup -> showFootnotePopup(event.text)
                is ReaderViewModel.VisualFragmentCommand.OnPreGoPreviousResource    -> saveLastChapterLocation()
                is ReaderViewModel.VisualFragmentCommand.OnPreGoNextResource        -> saveLastChapterLocation()
                is ReaderViewModel.VisualFragmentCommand.OnPostGoPreviousResource   -> onPostPrevChapterHandler(event.locator)
                is ReaderViewModel.VisualFragmentCommand.OnPostGoNextResource       -> onPostNextChapterHandler(event.locator)
                else -> { }
            }
        }

        // Runs after navigator and binding are ready. It also starts the progress refresh timer
        // when the navigator type shows a bar.
        createProgressBar(view)
        // Saves the EPUB position every second, so the cache is current even for moves that do not
        // pass through the pre-move commands.
        createTimerSaveLocation()
    }
    /**
     * With the navigator visible and an EPUB navigator in use, shows both chapter buttons and
     * starts a new countdown. In every other case both buttons are hidden. The countdown's ticks
     * then hide any button that has no resource in its direction. The click listeners are set
     * again on every call, and any exception is swallowed, so a tap does not stop the reader.
     */
    private fun showChapterButton()
    {
        try
        {
            layoutPrevChapter = binding.layoutPrevChapter
            layoutNextChapter = binding.layoutNextChapter
            if(navigatorFragment.isHidden)
            {
                layoutPrevChapter.visibility = View.GONE
                layoutNextChapter.visibility = View.GONE
            }
            else
            {
                if(navigator is EpubNavigatorFragment)
                {
                    if(navigator is EpubNavigatorFragment)
                    {
                        layoutPrevChapter.visibility = View.VISIBLE
                        layoutNextChapter.visibility = View.VISIBLE
                    }
                    else
                    {
                        layoutPrevChapter.visibility = View.VISIBLE
                        layoutNextChapter.visibility = View.VISIBLE
                    }

                    initTimerChapterButton()
                }
                else
                {
                    layoutPrevChapter.visibility = View.GONE
                    layoutNextChapter.visibility = View.GONE
                }
            }

            layoutPrevChapter.setOnClickListener {
                onPrevChapterClicked()
            }

            layoutNextChapter.setOnClickListener {
                onNextChapterClicked()
            }
        }
        catch (e: Exception)
        {
        }
    }
    /**
     * Starts a countdown of millis milliseconds that ticks about once a second; its only caller
     * passes 7000. Each tick sets each button's visibility from whether a resource lies in that
     * button's direction, and the finish hides both. The UI work is launched on viewModelScope,
     * whose default dispatcher is the main thread.
     */
    private fun createTimerChapterButton(millis: AtomicLong)
    {
        val timer: CountDownTimer = object : CountDownTimer(millis.get(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                model.viewModelScope.launch {
                    layoutPrevChapter.visibility = if (hasPreviousChapter()) View.VISIBLE else View.GONE
                    layoutNextChapter.visibility = if (hasNextChapter()) View.VISIBLE else View.GONE
                }
            }
            override fun onFinish() {
                // Hide the chapter buttons once the countdown ends
                model.viewModelScope.launch {
                    layoutPrevChapter.visibility = View.GONE
                    layoutNextChapter.visibility = View.GONE
                }
            }
        }.start()

        this.timerChapterButton = timer
    }
    /**
     * Stops the pending countdown so that an old one cannot hide the buttons early. Does nothing
     * when no countdown exists.
     */
    private fun cancelTimerChapterButton()
    {
        try
        {
            timerChapterButton?.cancel()
        }
        catch (e: Exception)
        {
        }
    }
    /**
     * Restarts the countdown from the full 7000 ms by resetting the length, cancelling the old
     * timer and starting a new one. The cancel must come first: two live countdowns would each run
     * onFinish, and the older one would hide the buttons early.
     */
    private fun initTimerChapterButton()
    {
        try
        {
            millisUntilHidingChapterButton.set(MILLIS_TO_HIDING_CHAPTER_BUTTON)
            cancelTimerChapterButton()
            createTimerChapterButton(millisUntilHidingChapterButton)
        }
        catch (e: Exception)
        {
        }
    }
    /**
     * True when the reading progression is left to right. Only EPUB and PDF navigators are asked,
     * and the PDF settings are cast to PdfiumSettings. Any other navigator, or any exception such
     * as a failed cast, counts as left to right.
     */
    private fun isLtr(): Boolean
    {
        try
        {
            if(navigator is EpubNavigatorFragment)
            {
                return (navigator as EpubNavigatorFragment).settings.value.readingProgression == ReadingProgression.LTR
            }

            if(navigator is PdfNavigatorFragment<*, *>)
            {
                return ((navigator as PdfNavigatorFragment<*, *>).settings.value as PdfiumSettings).readingProgression == ReadingProgression.LTR
            }

            return true
        }
        catch (e: Exception)
        {
            return true
        }
    }
    /**
     * When the progression is not left to right, the two buttons swap meaning, so this one moves
     * to the next resource.
     */
    private fun onPrevChapterClicked() {
        lifecycleScope.launch {
            if(isLtr())
            {
                doPreviousChapterClicked()
            }
            else
            {
                doNextChapterClicked()
            }
        }
    }
    /**
     * Mirror of onPrevChapterClicked: in a right-to-left progression this button moves to the
     * previous resource.
     */
    private fun onNextChapterClicked() {
        lifecycleScope.launch {
            if(isLtr())
            {
                doNextChapterClicked()
            }
            else
            {
                doPreviousChapterClicked()
            }
        }
    }
    /**
     * Saves the current EPUB position, then moves to the previous resource, preferring the
     * position cached for its href over the resource start. For example, leaving chapter 3 at 40%
     * caches that spot, so pressing previous from chapter 4 lands back at 40% of chapter 3. When
     * there is no previous-resource locator, it falls back to goPrevious. The countdown restarts
     * in finally, whatever happened.
     */
    private suspend fun doPreviousChapterClicked()
    {
        try
        {
            // A fade from full to 80% opacity gives feedback for the press.
            binding.layoutPrevChapter.startAnimation(AlphaAnimation(1f, 0.8f))

            // Caches the spot being left before moving, so a later return to this resource resumes
            // here.
            saveLastChapterLocation()

            val navigator: OverflowableNavigator = navigator as OverflowableNavigator
            val locatorToPrevChapter = navigator.locatorToPreviousResource

            if(locatorToPrevChapter != null)
            {
                try
                {
                    // A cached entry wins over the resource start. go is this class's override, so
                    // TTS stops before the move.
                    if(CHAPTER_LOCATION_CACHE.containsKey(locatorToPrevChapter.href.toString()))
                    {
                        val cacheLocator = CHAPTER_LOCATION_CACHE[locatorToPrevChapter.href.toString()]
                        if(cacheLocator != null)
                        {
                            go(cacheLocator, false)
                        }
                    }
                    else
                    {
                        go(locatorToPrevChapter, false)
                    }
                }
                catch (e: Exception)
                {
                }
            }

            // Without a resource locator, lets the navigator step back by itself.
            if(locatorToPrevChapter == null)
            {
                val navigator: OverflowableNavigator = navigator as OverflowableNavigator

                navigator.goPrevious(true, false)
            }
        }
        catch (e: Exception)
        {
        }
        finally
        {
            // In finally, so the buttons get a full countdown even after a failed move.
            initTimerChapterButton()
        }
    }
    /**
     * Mirror of doPreviousChapterClicked in the forward direction, with the same cache lookup,
     * fallback to goNext and countdown restart.
     */
    private suspend fun doNextChapterClicked()
    {
        try
        {
            binding.layoutNextChapter.startAnimation(AlphaAnimation(1f, 0.8f))

            saveLastChapterLocation()

            val navigator: OverflowableNavigator = navigator as OverflowableNavigator
            val locatorToNextChapter = navigator.locatorToNextResource

            if(locatorToNextChapter != null)
            {
                try
                {
                    if(CHAPTER_LOCATION_CACHE.containsKey(locatorToNextChapter.href.toString()))
                    {
                        val cacheLocator = CHAPTER_LOCATION_CACHE[locatorToNextChapter.href.toString()]
                        if(cacheLocator != null)
                        {
                            go(cacheLocator, false)
                        }
                    }
                    else
                    {
                        go(locatorToNextChapter, false)
                    }
                }
                catch (e: Exception)
                {
                }
            }

            if(locatorToNextChapter == null)
            {
                val navigator: OverflowableNavigator = navigator as OverflowableNavigator

                navigator.goNext(true, false)
            }
        }
        catch (e: Exception)
        {
        }
        finally
        {
            initTimerChapterButton()
        }
    }
    /**
     * Runs after the view model reports a move to the previous resource. It replaces the landing
     * spot with the cached position for that href, if one exists. Non-EPUB navigators are skipped,
     * since only they fill the cache.
     */
    private fun onPostPrevChapterHandler(locatorPrevResource: Locator) {
        lifecycleScope.launch {
            try
            {
                if(navigator !is EpubNavigatorFragment)
                {
                    return@launch
                }

                if(CHAPTER_LOCATION_CACHE.containsKey(locatorPrevResource.href.toString()))
                {
                    val locatorCache = CHAPTER_LOCATION_CACHE[locatorPrevResource.href.toString()]
                    if(locatorCache != null)
                    {
                        go(locatorCache, false)
                    }
                }
            }
            catch (e: Exception)
            {
            }
        }
    }
    /**
     * Forward counterpart of onPostPrevChapterHandler: it restores the cached position of the
     * resource just entered, for EPUB only.
     */
    private fun onPostNextChapterHandler(locatorNextResource: Locator) {
        lifecycleScope.launch {
            try
            {
                if(navigator !is EpubNavigatorFragment)
                {
                    return@launch
                }

                if(CHAPTER_LOCATION_CACHE.containsKey(locatorNextResource.href.toString()))
                {
                    val locatorCache = CHAPTER_LOCATION_CACHE[locatorNextResource.href.toString()]
                    if(locatorCache != null)
                    {
                        go(locatorCache, false)
                    }
                }
            }
            catch (e: Exception)
            {
            }
        }
    }
    /**
     * Stores the navigator's current locator under its href and overwrites any earlier entry for
     * that resource, so each resource keeps only its latest position. Called by the one-second
     * timer, by the pre-move commands and by both buttons.
     */
    private fun saveLastChapterLocation()
    {
        try
        {
            if(navigator is EpubNavigatorFragment)
            {
                val locator = navigator.currentLocator.value
                CHAPTER_LOCATION_CACHE.apply {
                    set(locator.href.toString(), locator)
                }
            }
        }
        catch (e: Exception)
        {
        }
    }
    /**
     * Direction-aware check used by the countdown ticks: in a right-to-left progression, the
     * previous button's visibility depends on whether a next resource exists.
     */
    internal fun hasPreviousChapter(): Boolean
    {
        return if(isLtr()) checkPreviousChapter() else checkNextChapter()
    }
    /**
     * Counterpart of hasPreviousChapter: in a right-to-left progression it checks for a previous
     * resource.
     */
    internal fun hasNextChapter(): Boolean
    {
        return if(isLtr()) checkNextChapter() else checkPreviousChapter()
    }
    /**
     * True when the navigator reports a previous resource. If the query throws, it answers true,
     * so the button stays visible.
     */
    private fun checkPreviousChapter(): Boolean
    {
        try {
            val navigator: OverflowableNavigator = navigator as OverflowableNavigator
            val locatorToPrevChapter = navigator.locatorToPreviousResource
            return if(locatorToPrevChapter != null) true else false
        }
        catch (e: Exception) {
            return true
        }
    }
    /**
     * True when the navigator reports a next resource. If the query throws, it also answers true.
     */
    private fun checkNextChapter(): Boolean
    {
        try {
            val navigator: OverflowableNavigator = navigator as OverflowableNavigator
            val locatorToNextChapter = navigator.locatorToNextResource
            return if(locatorToNextChapter != null) true else false
        }
        catch (e: Exception) {
            return true
        }
    }
    /**
     * A TimerTask runs on a background thread, so each run posts its work to the main looper,
     * where the navigator state and the cache are read and written. The first run comes after 1 s
     * and then every 1 s until onDestroyView cancels the timer.
     */
    private fun createTimerSaveLocation()
    {
        try
        {
            val timer = Timer()
            timerSaveLocation = timer
            timer.schedule(object : TimerTask() {
                override fun run() {
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed(
                        {
                            saveLastChapterLocation()
                        }, 0)
                }
            }, 1000, 1000)
        }
        catch (e: Exception)
        {
        }
    }

    /**
     * Shows the bar only for EPUB, PDF and image navigators; otherwise it hides the bar and starts
     * no timer. The value is set once right away and then refreshed on the main thread after 1 s
     * and every 2 s. Values of 0 are skipped, so once the bar has moved it never drops back to
     * zero.
     */
    private fun createProgressBar(view: View)
    {
        try
        {
            progressBar = view.findViewById(R.id.progressBar)

            val isEpub = if(navigator is EpubNavigatorFragment) true else false

            if(isEpub || navigator is PdfNavigatorFragment<*, *> || navigator is ImageNavigatorFragment)
            {
                progressBar.visibility = View.VISIBLE

                if(getCurrentProgression().toInt() > 0) progressBar.progress = getCurrentProgression().toInt()
            }
            else
            {
                progressBar.visibility = View.GONE
                return
            }

            val timer = Timer()
            timerProgressBar = timer
            timer.schedule(object : TimerTask() {
                override fun run() {
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed(
                        {
                            try {
                                if(getCurrentProgression().toInt() > 0) progressBar.progress = getCurrentProgression().toInt()
                            }
                            catch (e: Exception) {
                            }
                        }, 0)
                }
            }, 1000, 2000)
        }
        catch (e: Exception)
        {
        }
    }
    /**
     * Percent through the whole publication, computed from totalProgression; a missing value or an
     * exception gives 0. For example, 0.376 gives 37.6, which the callers truncate to 37. Any
     * value below 1% truncates to 0 and is skipped.
     */
    private fun getCurrentProgression(): Double
    {
        try {
            return 1f * (navigator.currentLocator.value.locations.totalProgression ?: 0.0) * 100
        }
        catch (e: Exception) {
            return 0.0
        }
    }

    /**
     * Draws the TTS controls at the bottom center only when the model has TTS. Their settings
     * action opens the preferences sheet in the child fragment manager.
     */
    @Composable
    private fun BoxScope.Overlay() {
        val tts = model.tts
        if (tts != null) {
            TtsControls(
                model = tts,
                onPreferences = {
                    TtsPreferencesBottomSheetDialogFragment()
                        .show(childFragmentManager, "TtsSettings")
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp),
            )
        }
    }

    /**
     * Blocks navigation gestures and inputs while TTS is playing.
     */
    private var disableTouches by mutableStateOf(false)

    /**
     * Progression is saved only while the view is RESUMED: repeatOnLifecycle cancels the
     * collection on pause and restarts it on resume. The decoration listener added here is removed
     * in onDestroyView.
     */
    private fun setupObservers() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                navigator.currentLocator
                    .onEach { model.saveProgression(it) }
                    .launchIn(this)
            }
        }

        (navigator as? DecorableNavigator)
            ?.addDecorationListener("highlights", decorationListener)

        // The calls run in order, but each one only launches collectors or registers observers and
        // then returns, so none of them blocks the next.
        viewLifecycleOwner.lifecycleScope.launch {
            setupHighlights(viewLifecycleOwner.lifecycleScope)
            setupSearch(viewLifecycleOwner.lifecycleScope)
            setupTts()
        }
    }

    /**
     * Pushes each emitted list into the navigator's highlights group as that group's full set.
     * Does nothing for a navigator that cannot show decorations.
     */
    private suspend fun setupHighlights(scope: CoroutineScope) {
        (navigator as? DecorableNavigator)?.let { navigator ->
            model.highlightDecorations
                .onEach { navigator.applyDecorations(it, "highlights") }
                .launchIn(scope)
        }
    }

    /**
     * Same pattern for search results, which go into their own search group so they do not replace
     * highlights.
     */
    private suspend fun setupSearch(scope: CoroutineScope) {
        (navigator as? DecorableNavigator)?.let { navigator ->
            model.searchDecorations
                .onEach { navigator.applyDecorations(it, "search") }
                .launchIn(scope)
        }
    }

    /**
     * Returns early when there is no TTS. Each FlowObserver is registered on the view lifecycle.
     * Errors become user messages, and missing voice data prompts a voice install. Positions move
     * the page at most once a second, with nulls dropped. The playing state sets disableTouches,
     * and the spoken range goes into its own tts decoration group.
     */
    private suspend fun setupTts() {
        val tts = model.tts ?: return

        val eventsObserver = FlowObserver(viewLifecycleOwner, tts.events) { event ->
            when (event) {
                is TtsViewModel.Event.OnError ->
                    showError(event.error.toUserError())
                is TtsViewModel.Event.OnMissingVoiceData ->
                    confirmAndInstallTtsVoice(event.language)
            }
        }
        viewLifecycleOwner.lifecycle.addObserver(eventsObserver)

        // Calls navigator.go directly rather than this class's go override, so following the
        // spoken position does not stop TTS.
        val positionObserver = FlowObserver(
            viewLifecycleOwner,
            tts.position
                .filterNotNull()
                .throttleLatest(1.seconds)
        ) { locator ->
            navigator.go(locator, animated = false)
        }
        viewLifecycleOwner.lifecycle.addObserver(positionObserver)

        val playingObserver = FlowObserver(viewLifecycleOwner, tts.isPlaying) { isPlaying ->
            disableTouches = isPlaying
        }
        viewLifecycleOwner.lifecycle.addObserver(playingObserver)

        (navigator as? DecorableNavigator)?.let { navigator ->
            val highlightObserver = FlowObserver(viewLifecycleOwner, tts.highlight) { decoration ->
                navigator.applyDecorations(decoration, "tts")
            }
            viewLifecycleOwner.lifecycle.addObserver(highlightObserver)
        }
    }

    /**
     * Does nothing once the fragment is detached or TTS is gone. Otherwise it asks the user,
     * naming the language in the device's display language, and asks the engine to install voice
     * data only on confirmation.
     */
    private suspend fun confirmAndInstallTtsVoice(language: Language) {
        val activity = activity ?: return
        model.tts ?: return

        val confirm = activity.confirmDialog(
            getString(R.string.tts_error_language_support_incomplete, language.locale.displayLanguage)
        )
        if (confirm) {
            AndroidTtsEngine.requestInstallVoice(activity)
        }
    }

    /**
     * Every move made through this class stops TTS first, so the chapter buttons, cached-position
     * restores and subclass navigation never leave speech running at the old position.
     */
    override fun go(locator: Locator, animated: Boolean) {
        model.tts?.stop()
        super.go(locator, animated)
    }

    /**
     * Cancels the countdown and both timers before the view goes away, since their callbacks touch
     * the binding and the navigator. It also detaches the highlights decoration listener.
     */
    override fun onDestroyView() {
        cancelTimerChapterButton()
        timerSaveLocation?.cancel()
        timerSaveLocation = null
        timerProgressBar?.cancel()
        timerProgressBar = null
        (navigator as? DecorableNavigator)?.removeDecorationListener(decorationListener)
        super.onDestroyView()
    }

    /**
     * Keeps this fragment's menu items in step with its visibility and rebuilds the options menu.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        setMenuVisibility(!hidden)
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Created on first use, so the same instance is added in setupObservers and removed in
     * onDestroyView.
     */
    private val decorationListener by lazy { DecorationListener() }

    /**
     * Color for each tint button id in the highlight popup. Its values also supply the random tint
     * of a new note.
     */
    private val highlightTints: Map<Int, Int> = mapOf(
        R.id.red to Color.rgb(247, 124, 124),
        R.id.green to Color.rgb(173, 247, 123),
        R.id.blue to Color.rgb(124, 198, 247),
        R.id.yellow to Color.rgb(249, 239, 125),
        R.id.purple to Color.rgb(182, 153, 255)
    )

    /**
     * Created once on first access and reused for every text selection.
     */
    val customSelectionActionModeCallback: ActionMode.Callback by lazy { SelectionActionModeCallback() }

    /**
     * Handles taps on decorations in the highlights group. The id extra must hold a Long, and ids
     * of 0 or less are not handled, so the tap passes on. Annotation marks open the note editor.
     * Other styles open the highlight popup at the tapped rect, with Underline mapped to UNDERLINE
     * and every other style to HIGHLIGHT. When the event has no rect, no popup opens, but the tap
     * still counts as handled.
     */
    inner class DecorationListener : DecorableNavigator.Listener {
        override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
            val id = event.decoration.extras["id"] as Long
            if (id <= 0) {
                return false
            }

            if (event.decoration.style is DecorationStyleAnnotationMark) {
                showAnnotationPopup(id)
            } else {
                val rect = event.rect

                if (rect != null) {
                    showHighlightPopup(
                        rect,
                        style = when (event.decoration.style) {
                            is Decoration.Style.Underline -> Highlight.Style.UNDERLINE
                            else -> Highlight.Style.HIGHLIGHT
                        },
                        id
                    )
                }
            }

            return true
        }
    }

    /**
     * Builds the menu for selected text. The six custom items are made visible only for a
     * navigator that can show decorations; otherwise they keep the visibility given by the menu
     * resource.
     */
    private inner class SelectionActionModeCallback : BaseActionModeCallback() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_action_mode, menu)
            if (navigator is DecorableNavigator) {
                menu.findItem(R.id.highlight).isVisible = true
                menu.findItem(R.id.underline).isVisible = true
                menu.findItem(R.id.note).isVisible = true
                menu.findItem(R.id.copy).isVisible = true
                menu.findItem(R.id.translate).isVisible = true
                menu.findItem(R.id.quote).isVisible = true
            }
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.highlight -> showHighlightPopupWithStyle(Highlight.Style.HIGHLIGHT)
                R.id.underline -> showHighlightPopupWithStyle(Highlight.Style.UNDERLINE)
                R.id.note -> showAnnotationPopup()
                R.id.copy -> handleCopyAction()
                R.id.translate -> showTranslatePopup()
                R.id.quote -> showQuotePopup()
                else -> return false
            }

            // Any handled item ends the action mode, which closes the selection menu.
            mode.finish()
            return true
        }
    }

    /**
     * Opens the highlight popup at the current selection's rect with the chosen style. Without a
     * selectable navigator or a selection, nothing happens. No id is passed, so the tint choice is
     * saved with a null id.
     */
    private fun showHighlightPopupWithStyle(style: Highlight.Style) {
        viewLifecycleOwner.lifecycleScope.launch {
            val navigator = navigator as? SelectableNavigator ?: return@launch
            val rect = navigator.currentSelection()?.rect ?: return@launch

            showHighlightPopup(rect, style)
        }
    }

    /**
     * Shows the tint picker anchored to rect. While it is open, activeHighlightId holds id, which
     * is null for a new selection, and the dismiss listener clears it. A rect whose top is over 60
     * px uses the reversed layout placed at rect.top; otherwise the normal layout goes below the
     * rect. For example, top 40 and bottom 70 give popupY 70 + 30 = 100.
     */
    private fun showHighlightPopup(rect: RectF, style: Highlight.Style, id: Long? = null) {
        viewLifecycleOwner.lifecycleScope.launch {
            // check if popup is already showing
            if (popupWindow?.isShowing == true) {
                return@launch
            }
            model.activeHighlightId.value = id
            val rectTopPx = rect.top
            val isAbove = rectTopPx > 60f
            @SuppressLint("InflateParams")
            val popupView = layoutInflater.inflate(
                if (isAbove) R.layout.view_action_mode_reverse
                else R.layout.view_action_mode,
                null,
                false
            )

            popupView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            popupWindow = PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                isFocusable = true
                setOnDismissListener { model.activeHighlightId.value = null }
            }
            val popupX = rect.left
            val popupY =
                if (isAbove) rect.top
                else rect.bottom + rect.height()
            popupWindow?.showAtLocation(popupView, Gravity.NO_GRAVITY, popupX.toInt(), popupY.toInt())

            val highlight = id?.let { model.highlightById(it) }
            popupView.findViewById<View>(R.id.notch).run {
                // The notch goes at twice rect.left; for example, a left edge of 50 puts it at x =
                // 100 within the popup.
                x = rect.left * 2
            }
            popupView.run {
                // Each color button looks up its own view id in highlightTints and saves that tint
                // with the popup's style and id.
                for (button in listOf(R.id.red, R.id.green, R.id.blue, R.id.yellow, R.id.purple)) {
                    findViewById<View>(button).setOnClickListener { view ->
                        highlightTints[view.id]?.let { selectHighlightTint(id, style, it) }
                    }
                }
                // Switches to the note editor for the same id, closing the tint picker first.
                findViewById<View>(R.id.annotation).setOnClickListener {
                    popupWindow?.dismiss()
                    showAnnotationPopup(id)
                }
                // Shown only when id names a stored highlight; deleting removes it and closes the
                // popup.
                findViewById<View>(R.id.del).apply {
                    visibility = if (highlight != null) View.VISIBLE else View.GONE
                    setOnClickListener {
                        id?.let { model.deleteHighlight(id) }
                        popupWindow?.dismiss()
                        mode?.finish()
                    }
                }
            }
        }
    }

    /**
     * Saves the style and tint through the model, passing id (null for a new selection, otherwise
     * the highlight being edited), and then closes the popup.
     */
    private fun selectHighlightTint(id: Long? = null, style: Highlight.Style, @ColorInt tint: Int) =
        viewLifecycleOwner.lifecycleScope.launch {
            model.addOrUpdateHighlight(id, style, tint)
            popupWindow?.dismiss()
            mode?.finish()
        }

    /**
     * Opens a note dialog. When id names a stored highlight, the dialog edits that highlight's
     * note and shows its tint and text. Otherwise it takes the current selection, clears it, and
     * on save adds a HIGHLIGHT with a random tint from highlightTints and the typed note. Without
     * a selection it returns before the dialog is shown.
     */
    private fun showAnnotationPopup(id: Long? = null) {
        viewLifecycleOwner.lifecycleScope.launch {
            val activity = activity ?: return@launch

            @SuppressLint("InflateParams")
            val popupView = layoutInflater.inflate(R.layout.popup_note, null, false)
            val popupWebView = popupView.findViewById<EditText>(R.id.note)
            val alert = AlertDialog.Builder(activity)
                .setView(popupView)
                .create()

            // Closes the dialog and hides the keyboard, using the EditText's window token to find
            // the keyboard to hide.
            fun dismiss() {
                alert.dismiss()
                mode?.finish()
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(popupWebView.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }

            // Null for a new note, which sends the code to the selection branch.
            val highlight = id?.let { model.highlightById(it) }
            if (highlight != null) {
                // Create an AnnotationPopup with a previous highlight

                popupWebView.setText(highlight.annotation)
                popupView.findViewById<View>(R.id.sidemark)
                    .setBackgroundColor(highlight.tint)

                popupView.findViewById<TextView>(R.id.select_text).text = highlight.locator.text.highlight
                popupView.findViewById<TextView>(R.id.positive).setOnClickListener {
                    val annotation = popupWebView.text.toString()
                    model.updateHighlightAnnotation(highlight.id, annotation)
                    dismiss()
                }
            } else {
                // Create an AnnotationPopup and highlight the current selection

                // Just pick a random color for the highlight
                val tint = highlightTints.values.random()
                popupView.findViewById<View>(R.id.sidemark)
                    .setBackgroundColor(tint)

                val navigator = navigator as? SelectableNavigator ?: return@launch
                val selection = navigator.currentSelection() ?: return@launch
                navigator.clearSelection()

                popupView.findViewById<TextView>(R.id.select_text).text = selection.locator.text.highlight
                popupView.findViewById<TextView>(R.id.positive).setOnClickListener {
                    model.addHighlight(selection.locator, Highlight.Style.HIGHLIGHT, tint, popupWebView.text.toString())
                    dismiss()
                }
            }

            popupView.findViewById<TextView>(R.id.negative).setOnClickListener {
                dismiss()
            }

            alert.show()
        }
    }

    /**
     * Shows text in a centered popup that closes on its button or on a touch outside it. This
     * popup is a local value, not the popupWindow field, so it does not block the highlight popup.
     */
    private fun showFootnotePopup(text: CharSequence) {
        viewLifecycleOwner.lifecycleScope.launch {
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView = inflater.inflate(R.layout.popup_footnote, null)

            // Create the PopupWindow
            val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                isOutsideTouchable = true
                isFocusable = true
                elevation = 5.0f
            }

            // Get the TextView from the popup layout
            val textView = popupView.findViewById<View>(R.id.footnote) as TextView
            textView.text = text

            // Close the popup window when clicked
            val ibClose = popupView.findViewById<View>(R.id.ib_close) as ImageButton
            ibClose.setOnClickListener {
                popupWindow.dismiss()
            }

            // Show the PopupWindow at the center of the screen
            popupWindow.showAtLocation(requireView(), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Copies the selected text to the clipboard as plain text and confirms with a toast; null text
     * becomes an empty string. The work waits until the lifecycle is resumed. It returns without a
     * toast when there is no activity, no selectable navigator or no selection.
     */
    private fun handleCopyAction() = viewLifecycleOwner.lifecycleScope.launchWhenResumed {
        try {
            val activity = activity ?: return@launchWhenResumed
            val navigator = navigator as? SelectableNavigator ?: return@launchWhenResumed
            val selection = navigator.currentSelection() ?: return@launchWhenResumed

            val ItemText = selection.locator.text.highlight ?: ""
            val clip = ClipData.newPlainText("data", ItemText)
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(clip)
            Toast.makeText(activity, getString(R.string.title_copy_success), Toast.LENGTH_SHORT).show()
        }
        catch (e: Exception) {
            Toast.makeText(activity, getString(R.string.title_copy_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the package manager which activities handle ACTION_PROCESS_TEXT for plain text carrying
     * the selection. If there are none, or none belongs to a package whose name contains the
     * string in googleTranslate, a not-found toast appears. For each matching activity, the intent
     * is aimed at that component and started.
     */
    private fun showTranslatePopup() = viewLifecycleOwner.lifecycleScope.launchWhenResumed {
        try
        {
            val activity = activity ?: return@launchWhenResumed
            val navigator = navigator as? SelectableNavigator ?: return@launchWhenResumed
            val selection = navigator.currentSelection() ?: return@launchWhenResumed

            val itemText = selection.locator.text.highlight ?: ""
            val googleTranslate = "com.google.android.apps.translate"
            val packageManager: PackageManager = activity.packageManager

            var intent = Intent()
            intent.type = "text/plain"
            intent.action = Intent.ACTION_PROCESS_TEXT
            intent.putExtra(Intent.EXTRA_PROCESS_TEXT, itemText)

            // Android 13 (TIRAMISU) and later take a ResolveInfoFlags object here; earlier
            // versions take an int.
            val list: ArrayList<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0)) as ArrayList<ResolveInfo>
            } else {
                packageManager.queryIntentActivities(intent, 0) as ArrayList<ResolveInfo>
            }

            if(list.isEmpty()) {
                Toast.makeText(activity, getString(R.string.title_translate_not_found_app), Toast.LENGTH_SHORT).show()
                return@launchWhenResumed
            }
            else {
                var enabled: Boolean = false
                for (resolveInfo in list) {
                    val packageName = resolveInfo.activityInfo.packageName
                    if(packageName.contains(googleTranslate)) {
                        val component = ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
                        intent.component = component
                        activity.startActivity(intent)
                        enabled = true
                    }
                }

                if(!enabled) {
                    Toast.makeText(activity, getString(R.string.title_translate_not_found_app), Toast.LENGTH_SHORT).show()
                    return@launchWhenResumed
                }
            }
        }
        catch (e: Exception) {
            Toast.makeText(activity, getString(R.string.title_translate_not_found_app), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Posts an OnCreateQuoteR23Event to the default EventBus. The event carries the activity, the
     * selected text (empty when null) and the selection locator as a JSON string. Any failure
     * shows the copy-error toast.
     */
    private fun showQuotePopup() = viewLifecycleOwner.lifecycleScope.launchWhenResumed {
        try
        {
            val activity = activity ?: return@launchWhenResumed
            val navigator = navigator as? SelectableNavigator ?: return@launchWhenResumed
            val selection = navigator.currentSelection() ?: return@launchWhenResumed

            val quote = selection.locator.text.highlight ?: ""
            val locator = selection.locator.toJSON().toString()

            val event = OnCreateQuoteR23Event(activity, quote, locator)
            EventBus.getDefault().post(event)
        }
        catch (e: Exception) {
            Toast.makeText(activity, getString(R.string.title_copy_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sets the SystemUiVisibility flags depending on navigator state.
     */
    fun updateSystemUiVisibility() {
        if (navigatorFragment.isHidden) {
            requireActivity().showSystemUi()
        } else {
            requireActivity().hideSystemUi()
        }

        // Triggers WindowInsetChangeListener
        requireView().requestApplyInsets()
    }

    /**
     * Pads the navigator content depending on the system UI visibility.
     */
    private fun updateSystemUiPadding(view: View, insets: WindowInsets) {
        // With the navigator hidden, the content is padded for the system bars. With it visible,
        // the padding is removed so the publication fills the screen.
        if (navigatorFragment.isHidden) {
            view.padSystemUi(insets, requireActivity() as AppCompatActivity)
        } else {
            view.clearPadding()
        }
    }
}
