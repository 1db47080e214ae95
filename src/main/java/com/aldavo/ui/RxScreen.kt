/*
 * Builds the receive screen of a CW decoding companion: a receiver card with RF frequency,
 * start/stop control, speed and input level; a spectrum-and-waterfall panel where a tap or drag
 * sets the tone; and a transcript panel showing the DSP decode, the AI decode or both. State comes
 * in through ReceiverUi and the CompanionViewModel's flows, which are collected with lifecycle
 * awareness. User actions go back out through view-model calls such as setTone, updateSettings,
 * stop and input. The waterfall Canvas runs two small gesture classes inside pointerInput. The
 * drag class shares a MutableState with the composable, so the marker follows the finger before
 * the tone is committed. Transcript text is first spaced by CwVocabulary and then annotated with
 * word highlights, callsign links and warning marks.
 */
package com.aldavo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.os.Build
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldavo.domain.AudioInput
import com.aldavo.domain.AudioState
import com.aldavo.domain.CwVocabulary
import com.aldavo.domain.DecoderMode
import com.aldavo.domain.FilterBandColor
import com.aldavo.domain.InputLevel
import com.aldavo.domain.SpectrumRange
import com.aldavo.dsp.Callsigns
import com.aldavo.dsp.DecoderFrame
import com.aldavo.dsp.MorseScript
import com.aldavo.dsp.SpectrumPeak
import com.aldavo.dsp.SpectrumReadout
import com.aldavo.rig.RfAvailability
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

// The receive page: receiver card, spectrum and waterfall, transcript.
@Composable
fun RxScreen(
    ui: ReceiverUi,
    model: CompanionViewModel,
    start: () -> Unit,
    appSettings: () -> Unit,
    station: (String) -> Unit,
    diagnostics: () -> Unit,
) {
    // The AI comparison state is collected once here and handed to TextPanel. The diagnostics
    // callback lands in TextPanel's onCompare slot, so the "Сравнить" button is what invokes it.
    val comparison by model.aiComparison.collectAsStateWithLifecycle()
    PageColumn {
        ReceiverCard(ui, model, start, appSettings)
        // The chart height is passed in rather than fixed inside WaterfallPanel; this page uses
        // 150 dp.
        WaterfallPanel(ui, model, 150.dp)
        TextPanel(ui, model, station, comparison, diagnostics)
    }
}

@Composable
private fun ReceiverCard(ui: ReceiverUi, model: CompanionViewModel, start: () -> Unit, appSettings: () -> Unit) {
    // The readout supplies the automatic WPM estimate. The radio context supplies VFO, mode, RF
    // frequency and the transmit flag. The radio context may be null, so every read below goes
    // through a safe call with placeholder text.
    val readout by model.readout.collectAsStateWithLifecycle()
    val radio by model.radio.context.collectAsStateWithLifecycle()
    // A format exists only while capturing; in any other state it is null and the sample-rate
    // label further down shows 0kHz.
    val format = ((ui.audio as? AudioState.Capturing)?.format)
    // In auto mode this can be null until the decoder has an estimate, and the speed figure then
    // shows a dash.
    val wpm = if (ui.settings.autoWpm) readout.wpm else ui.settings.manualWpm
    // The order matters: Capturing is checked first, Initializing is matched by equality, then
    // Stopped. Every other audio state, such as no permission or a lost device, falls to the error
    // label.
    val status = when {
        ui.audio is AudioState.Capturing -> if (ui.level.silenced) "● RX MUTED" else "● RX LIVE"
        ui.audio == AudioState.Initializing -> "● Запуск"
        ui.audio is AudioState.Stopped -> "● RX STOPPED"
        else -> "● Ошибка RX"
    }
    // A missing radio and a null transmit flag both count as not transmitting.
    val transmitting = radio?.transmitting == true
    Panel(Modifier, 9.dp, 3.dp) {
        Between {
                Column(Modifier.weight(1f)) {
                    // For example, VFO "A" in mode "CW" reads "VFO-A · CW", and with no radio
                    // context the line reads "VFO · RF-частота".
                    CwText((radio?.vfo?.let { "VFO-$it" } ?: "VFO") + " · " + (radio?.mode ?: "RF-частота"),
                            11, color = Design.label)
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        CwText(liveRfDisplay(radio?.rfHz), 29, bold = true)
                        CwText(
                            "MHz",
                            10,
                            color = Design.muted,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }
                }

            // The label has a fixed priority: while active it offers to stop; otherwise WAV input
            // offers to open a file; any other input offers to start receiving.
            val button = if (ui.active) "Остановить приём" else if (ui.settings.input == AudioInput.Wav) "Открыть WAV" else "Начать приём"
            // While receive is stopped and nothing transmits, the button is drawn filled
            // to invite a tap; otherwise a status chip carries the state.
            val onAir = ui.audio is AudioState.Stopped && !transmitting
            val shape = RoundedCornerShape(7.dp)
            // The filled background and accent border are added only in the inviting state;
            // otherwise the column keeps only its clip and padding.
            val receiveFill = if (onAir) Modifier
                    .background(ButtonLook.Primary.fill)
                    .border(1.dp, Design.accent, shape) else Modifier
            Column(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clip(shape)
                    .then(receiveFill)
                    .clickable(enabled = ui.ready, role = Role.Button) {
                        if (ui.active) model.stop() else start()
                    }
                    .padding(horizontal = if (onAir) 10.dp else 5.dp, vertical = 2.dp),
                horizontalAlignment = if (onAir) Alignment.CenterHorizontally else Alignment.End,
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            ) {
                    if (onAir) {
                        CwText("RX STOPPED", 10, color = ButtonLook.Primary.ink)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            CwText("▶", 12, color = ButtonLook.Primary.ink)
                            CwText(button, 13, bold = true, color = ButtonLook.Primary.ink)
                        }
                    } else {
                        // Transmission overrides the receive status in both the chip text and its
                        // tone. The tone checks follow the same order as the status text above, so
                        // each chip text gets a matching colour.
                        val chip = if (transmitting) "● TX" else status
                        val tone = when {
                            transmitting -> Design.warning
                            ui.audio is AudioState.Capturing -> if (ui.level.silenced) Design.warning else Design.good
                            ui.audio == AudioState.Initializing -> Design.muted
                            else -> Design.danger
                        }
                        Badge(chip, tone)
                        CwText(button, 11, color = Design.accent, bold = true)
                    }
            }
        }
        Between {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                CwText("${wpm ?: "—"}", 30, Design.accent, true, Modifier, false, null)
                CwText("WPM", 8, Design.text, false, Modifier, false, null)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // The sample rate is shown divided by 1000 with a "kHz" suffix. Without a capture
                // format it falls back to 0.
                CwText((format?.rate?.div(1000) ?: 0).toString() + "kHz", 8, Design.muted, false, Modifier, false, null)
                LevelMeter(ui.level)
            }
        }
        // Only one message is shown, in this priority: the silenced hint, then the clipping hint,
        // then whatever message the audio state carries. A null message shows no line, and the
        // warning colour is used except when stopped.
        val message = if (ui.level.silenced) "Android заглушил вход. Проверьте доступ к микрофону и другие приложения." else if (ui.level.clipped) "Перегрузка входа · уменьшите уровень" else ui.audio.message()
        if (message != null) CwText(message, 11, if (ui.audio is AudioState.Stopped) Design.muted else Design.warning)
        // The permissions shortcut appears only for the NoPermission state and opens app settings
        // through the caller's callback.
        if (ui.audio is AudioState.NoPermission) Action("Разрешения", compact = true, onClick = appSettings)
        // Без USB-устройства предлагаем переключиться на микрофон или WAV-файл.
        if (ui.settings.input == AudioInput.Usb && (ui.audio is AudioState.NoDevice || ui.audio is AudioState.RouteLost)) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each lambda is remembered per model and start callback, so recomposition keeps the
            // same instance. Each one switches the input setting first and then starts capture
            // straight away.
            val onMicrophone = remember(model, start) { { model.input(AudioInput.Microphone); start() } }
            Action("Микрофон", compact = true, onClick = onMicrophone)
            val onWav = remember(model, start) { { model.input(AudioInput.Wav); start() } }
            Action("Открыть WAV", compact = true, onClick = onWav)
        }
    }
}

/**
 * Returns a dash for null. For example, 7_030_500 Hz becomes 7 for the MHz part, 7030 % 1000 = 30
 * padded to "030", and 500, giving "7.030.500".
 */
fun liveRfDisplay(hz: Long?): String = hz?.let {
    // Частота в виде МГц.кГц.Гц, формат не зависит от локали устройства.
    String.format(Locale.ROOT, "%d.%03d.%03d", it / 1_000_000, it / 1_000 % 1_000, it % 1_000)
} ?: "—"

// The WaterfallPanel composable draws the spectrum chart, its markers, peak labels and frequency scale.
@Composable
fun WaterfallPanel(ui: ReceiverUi, model: CompanionViewModel, chartHeight: Dp, modifier: Modifier = Modifier) {
    val settings = ui.settings
    val frame by model.frame.collectAsStateWithLifecycle()
    val readout by model.readout.collectAsStateWithLifecycle()
    val rf by model.rf.collectAsStateWithLifecycle()
    // The axis maps audio tone to RF frequency and is null when no calibration is available;
    // rf.reason then carries the text shown for USB input.
    val axis = rf.axis
    // RF labels are used only when the user prefers them and an axis exists; without an axis the
    // preference has no effect.
    val rfMode = settings.preferRfAxis && axis != null
    // A native profile reads pitch, display and RIT, which a calibrated axis is checked against, only while asked.
    if (settings.rfCalibration != null) DisposableEffect(model) {
        // The flag is set on entry and cleared in onDispose. Because the effect is only composed
        // while a calibration exists, removing the calibration also clears the flag.
        model.radio.rfMetadataRequested = true
        onDispose { model.radio.rfMetadataRequested = false }
    }
    val span = settings.range
    // The in-progress drag tone lives here and is shared with WaterfallDragGestures. It is keyed
    // on the range, so changing the range drops any drag value.
    val drag = remember(span) { mutableStateOf<Int?>(null) }
    val dragHz by drag
    val bandwidth = settings.bandwidth
    // In auto mode the tone is the one detected in the latest frame and is null before any frame
    // arrives. In manual mode it is the stored manual tone.
    val autoTone = if (settings.autoTone) frame?.toneHz else settings.manualTone
    // While dragging, the dragged frequency wins over the automatic or manual tone.
    val markerHz = dragHz ?: autoTone
    // The target falls back to the low edge of the range, so the animation always has a value even
    // with no tone.
    val targetTone = (autoTone ?: span.low).toFloat()
    // Restart the tone animation whenever the displayed range changes.
    val animatedTone by key(span) {
        animateFloatAsState(
            targetValue = targetTone,
            animationSpec = tween(360),
            label = "CW tone",
        )
    }
    // The marker is drawn only for a tone inside the visible range. Only automatic tracking
    // without a drag uses the animated value, so a detected tone moving from 600 to 700 Hz glides
    // over 360 ms. Manual and dragged tones jump directly.
    val markerX = if (markerHz != null && markerHz in span.frequencies) {
        if (dragHz == null && settings.autoTone) animatedTone.coerceIn(span.low.toFloat(), span.high.toFloat())
        else markerHz.toFloat()
    } else null
    // The readout peaks may contain nulls; those and any peak outside the range are dropped before
    // snapping.
    val smoothedPeaks = readout.peaksHz
    // rememberUpdatedState lets the tap detector keep running while still reading the current
    // peaks at tap time. That detector is created once per range inside pointerInput.
    val stablePeaks = rememberUpdatedState(
        smoothedPeaks.mapNotNull { it?.takeIf { hz -> hz in span.frequencies } }
    )
    val livePeaks = rememberUpdatedState(
        frame?.spectrum?.peaks.orEmpty().filter { it.hz in span.frequencies }
    )
    // The waterfall band colour follows the filter-band setting, with one literal colour for the
    // lilac choice.
    val filterColor = when (settings.filterBandColor) {
        FilterBandColor.Amber -> Design.warning
        FilterBandColor.Lilac -> Color(0xFFEBA5FF)
        FilterBandColor.White -> Design.text
    }
    Panel(modifier, padding = 8.dp, spacing = 4.dp) {
        Between {
            WaterfallBandwidthLabel(markerHz, span, bandwidth, filterColor)
        }
        if (axis != null) {
            // The RF frequency at the marker is converted through the calibrated axis; without a
            // marker the line shows generic scale text instead.
            val rfAtMarker = markerHz?.let { axis.toRf(it.toDouble()) }
            Between {
                val scaleDesc = if (rfAtMarker == null) {
                    "RF MHz · сверенная шкала"
                } else {
                    "≈ ${liveRfDisplay(rfAtMarker)} MHz"
                }
                CwText(scaleDesc, 10, Design.secondary)
                Action(
                    if (rfMode) "RF ▾" else "AF ▾",
                    look = ButtonLook.Text,
                    fontSize = 10,
                    compact = true,
                ) {
                    // Flips the stored setting; the button label reads rfMode, not this setting.
                    model.updateSettings { it.copy(preferRfAxis = !it.preferRfAxis) }
                }
            }
        } else if (settings.input == AudioInput.Usb) {
            // When USB input has no RF axis, the reason is appended, or nothing if the reason is
            // null.
            CwText("AF Hz · RF недоступна · ${rf.reason ?: ""}", size = 10, color = Design.muted)
        }
        // The bitmap is allocated once with the processor's fixed dimensions. The image bitmap
        // wraps that same Android bitmap, so pixels written by copyInto appear on the next draw
        // without reallocating.
        val bitmap = remember { Bitmap.createBitmap(WaterfallProcessor.WIDTH, WaterfallProcessor.HEIGHT, Bitmap.Config.ARGB_8888) }
        val image = remember(bitmap) { bitmap.asImageBitmap() }
        // BoxWithConstraints exposes the width in dp, which the tone label overlay needs for its
        // offset outside the Canvas.
        BoxWithConstraints(Modifier.fillMaxWidth().height(chartHeight).clip(RoundedCornerShape(5.dp))) {
            val chartWidth = maxWidth
            Canvas(
                Modifier
                    .fillMaxSize()
                    .semantics {
                        contentDescription = "Спектр и водопад, настройка CW-тона в герцах"
                        // Accessibility sees the chart as an adjustable range. The value is the
                        // marker tone, or the manual tone if there is no marker, clamped into the
                        // range, and setProgress sets the tone directly.
                        progressBarRangeInfo = ProgressBarRangeInfo(
                            (markerHz ?: settings.manualTone).coerceIn(span.low, span.high).toFloat(),
                            span.low.toFloat()..span.high.toFloat(),
                        )
                        setProgress { target -> model.setTone(target.roundToInt()); true }
                    }
                    .pointerInput(span) { with(WaterfallTapGestures(span, model, stablePeaks, livePeaks)) { detect() } }
                    .pointerInput(span) { with(WaterfallDragGestures(span, drag, model)) { detect() } },
            ) {
                // Upper 34% shows the spectrum trace, the rest the waterfall bitmap.
                val specHeight = (size.height * .34f).toInt()
                // The spectrum area gets a vertical gradient fill that ends at the spectrum
                // height.
                drawRect(Brush.verticalGradient(listOf(Color(0xFF142636), Color(0xFF0B141F)), endY = specHeight.toFloat()), size = Size(size.width, specHeight.toFloat()))
                // copyInto reports whether waterfall pixels were available. When it returns false,
                // a flat fill replaces the image and the spectrum trace is also skipped below.
                val drew = model.waterfall.copyInto(bitmap, axis)
                if (drew) {
                    drawImage(
                        image,
                        dstOffset = IntOffset(0, specHeight),
                        dstSize = IntSize(size.width.toInt(), size.height.toInt() - specHeight),
                        filterQuality = FilterQuality.None,
                    )
                } else {
                    drawRect(Color(0xFF080E17), topLeft = Offset(0f, specHeight.toFloat()), size = Size(size.width, size.height - specHeight))
                }
                val grid = Color(0xFF80AAC5)
                // Fifteen vertical lines divide the width into sixteenths. Every fourth line (the
                // 4th, 8th and 12th) is brighter and also runs down through the waterfall; for
                // index 3, x = width·4/16.
                repeat(15) { index ->
                    val x = size.width * (index + 1) / 16f
                    val major = (index + 1) % 4 == 0
                    drawLine(grid.copy(alpha = if (major) .3f else .12f), Offset(x, 0f), Offset(x, specHeight.toFloat()), 1f)
                    if (major) drawLine(grid.copy(alpha = .13f), Offset(x, specHeight.toFloat()), Offset(x, size.height), 1f)
                }
                // Three horizontal lines sit at the quarter, half and three-quarter height of the
                // spectrum area.
                repeat(3) { index ->
                    val y = specHeight * (index + 1) / 4f
                    drawLine(grid.copy(alpha = .19f), Offset(0f, y), Offset(size.width, y), 1f)
                }
                drawLine(Design.stroke, Offset(0f, specHeight.toFloat()), Offset(size.width, specHeight.toFloat()))
                frame?.takeIf { drew }?.let { latest ->
                    val spectrum = latest.spectrum
                    // The floor sits 8 dB under the measured noise floor but never below -105 dB.
                    // For example, -90 gives -98, and -100 gives -105.
                    val floor = (spectrum.floorDb - 8f).coerceAtLeast(-105f)
                    // The scale top uses the first listed peak inside the range, or the floor
                    // itself when no peak is in view.
                    val signal = spectrum.peaks.firstOrNull { it.hz in span.frequencies }?.db ?: floor
                    // The vertical span is at least 48 dB. With floor -98 and a signal at -60, 38
                    // + 8 = 46 becomes 48; a signal at -40 gives 66.
                    val range = max(48f, signal - floor + 8f)
                    val path = Path()
                    // One sample per pixel, capped at 640 for cost and held at a minimum of 2, so
                    // dividing by samples − 1 never hits zero.
                    val samples = size.width.toInt().coerceIn(2, 640)
                    repeat(samples) { index ->
                        val progress = index / (samples - 1f)
                        val hz = span.low + (span.high - span.low) * progress
                        val value = spectrumDbAt(spectrum.db, spectrum.binHz, hz)
                        // A level at the floor sits 1 dp above the spectrum's bottom edge, and
                        // floor + range sits near the top. Values outside that band are clamped,
                        // so weak bins rest on the bottom line.
                        val y = specHeight - 1.dp.toPx() - ((value - floor) / range).coerceIn(0f, 1f) * (specHeight - 4.dp.toPx())
                        if (index == 0) path.moveTo(0f, y) else path.lineTo(size.width * progress, y)
                    }
                    drawPath(path, Design.accent, style = Stroke(1.dp.toPx()))
                }
                // Example: a 300–1100 Hz range drawn 800 px wide with a 200 Hz filter gives a
                // half-width of 100 px. A marker at 700 Hz sits at x = 400, so the band covers
                // 300–500 px, clamped to the canvas edges.
                markerX?.let { hz ->
                    val x = ((hz - span.low) / (span.high - span.low)) * size.width
                    val half = bandwidth / 2f / (span.high - span.low) * size.width
                    val selectedLeft = (x - half).coerceAtLeast(0f)
                    val selectedRight = (x + half).coerceAtMost(size.width)
                    drawRect(filterColor.copy(alpha = .08f), Offset(selectedLeft, 0f), Size(selectedRight - selectedLeft, specHeight.toFloat()))
                    drawLine(filterColor, Offset(selectedLeft, specHeight.toFloat()), Offset(selectedRight, specHeight.toFloat()), 1.dp.toPx())
                    drawLine(filterColor.copy(alpha = .48f), Offset(selectedLeft, specHeight.toFloat()), Offset(selectedLeft, size.height), 1f)
                    drawLine(filterColor.copy(alpha = .48f), Offset(selectedRight, specHeight.toFloat()), Offset(selectedRight, size.height), 1f)
                    drawLine(filterColor.copy(alpha = .85f), Offset(x, 0f), Offset(x, specHeight.toFloat()), 1f)
                }
            }
            // The label is 68 dp wide and centred on the marker, then clamped to stay inside the
            // chart. When the chart is narrower than 68 dp, the upper clamp bound becomes 0.
            markerHz?.let { current ->
                markerX?.let { hz ->
                    val center = (((hz - span.low) / (span.high - span.low)) * chartWidth)
                    val markerLeft = (center - 34.dp).coerceIn(0.dp, (chartWidth - 68.dp).coerceAtLeast(0.dp))
                    CwText(
                        "$current Hz",
                        10,
                        Color(0xFFC5F9F8),
                        false,
                        Modifier
                            .offset(markerLeft, 3.dp)
                            .width(68.dp)
                            .background(Design.selected)
                            .padding(vertical = 3.dp),
                        align = TextAlign.Center,
                    )
                }
            }
        }
        // The scale shows five labels at 0, ¼, ½, ¾ and the full range, computed in integers with
        // multiplication before division. For 300–1100 Hz they read 300, 500, 700, 900, 1100 Hz,
        // and only the last label carries the unit in audio mode.
        Row(
            Modifier.fillMaxWidth().background(Design.nav, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            for (i in 0..4) {
                val hz = span.low + (span.high - span.low) * i / 4
                val afLabel = if (i == 4) "$hz Hz" else hz.toString()
                CwText(
                    if (rfMode) liveRfDisplay(axis?.toRf(hz.toDouble())) else afLabel,
                    size = if (rfMode) 9 else 10,
                    color = Design.secondary,
                )
            }
        }
        // The quick controls get the marker tone, so their tone label follows a drag in progress.
        QuickDsp(ui, model, markerHz)
    }
}

// Maps a horizontal position within the panel to a frequency in the visible range.
private fun hzAt(x: Float, width: Int, range: SpectrumRange): Int =
    (range.low + (x / width.coerceAtLeast(1)).coerceIn(0f, 1f) * (range.high - range.low)).roundToInt()

@Composable
private fun QuickDsp(ui: ReceiverUi, model: CompanionViewModel, tone: Int?) {
    val settings = ui.settings
    Column(
        modifier = Modifier.fillMaxWidth().testTag("rx-quick-dsp"),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            Column(Modifier.weight(1f)) {
                Label(if (tone != null) "Тон · $tone Hz" else "Тон")
                Action(
                    if (settings.autoTone) "AUTO" else "MANUAL",
                    Modifier.fillMaxWidth(),
                    if (settings.autoTone) ButtonLook.Selected else ButtonLook.Control,
                    fontSize = 11,
                    compact = true,
                    onClick = model::toggleTone,
                )
            }
            Column(Modifier.weight(1f)) {
                Label("Скорость")
                Action(
                    if (settings.autoWpm) "AUTO WPM" else "${settings.manualWpm} WPM",
                    Modifier.fillMaxWidth(),
                    if (settings.autoWpm) ButtonLook.Selected else ButtonLook.Control,
                    fontSize = 11,
                    compact = true,
                ) {
                    // Seed the manual speed from the current estimate when switching modes.
                    val current = model.readout.value.wpm ?: model.frame.value?.wpm
                    // The seed is applied in both directions of the toggle: the readout estimate
                    // first, then the frame's, and the stored manual value stays only when both
                    // are null.
                    model.updateSettings {
                        it.copy(autoWpm = !it.autoWpm, manualWpm = current ?: it.manualWpm)
                    }
                }
            }
            Column(Modifier.weight(1f)) {
                Label("Фильтр")
                Choice(
                    null,
                    settings.bandwidth,
                    listOf(100, 200, 400),
                    { "$it Hz" },
                    compact = true,
                ) { bandwidth ->
                    model.updateSettings { it.copy(bandwidth = bandwidth) }
                }
            }
        }
    }
}

/**
 * Transcript panel of the receive screen: a single or split DSP/AI transcript,
 * decoder status lines and the action row.
 */
@Composable
private fun TextPanel(
    ui: ReceiverUi,
    viewModel: CompanionViewModel,
    onEditStation: (String) -> Unit,
    comparison: AiComparison,
    onCompare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    // copyText returns a clipboard lambda remembered per context, so this is cheap on each
    // recomposition.
    val copy = copyText()
    val cwWords = ui.settings.cwWords
    // The watched-word set and its spacing formatter are rebuilt only when the settings list
    // changes. Each transcript is reformatted only when its text or the formatter changes.
    val words = remember(cwWords) { cwWords.toSet() }
    val spacing = remember(words) { CwVocabulary.Spacing(words) }
    val transcript = remember(ui.text, spacing) { spacing.format(ui.text) }
    val dspText = remember(ui.splitText.dsp, spacing) { spacing.format(ui.splitText.dsp) }
    val aiText = remember(ui.splitText.ai, spacing) { spacing.format(ui.splitText.ai) }
    // The split view is used only in BOTH mode; every other mode shows the single annotated
    // transcript.
    val split = ui.settings.decoderMode == DecoderMode.BOTH
    // In split mode only non-blank sides are copied, each under its label, with a blank line
    // between them: "DSP\n…\n\nAI\n…". If only AI has text, the result is just "AI\n…".
    val copyTarget =
        if (split) {
            listOf("DSP" to dspText, "AI" to aiText)
                .filter { it.second.isNotBlank() }
                .joinToString("\n\n") { "${it.first}\n${it.second.trim()}" }
        } else {
            transcript.trim()
        }
    val waiting = if (ui.active) "Ожидание расшифровки CW…" else "Запустите приём или откройте WAV-файл."
    // The provisional AI fragment is suppressed while paused, so a paused view stays frozen.
    val pending = if (ui.paused) "" else spacing.format(comparison.pendingRxText(ui))
    val annotated =
        remember(transcript, pending, ui.candidates, words, onEditStation) {
            buildAnnotatedString {
                appendCwTranscript(transcript, ui.candidates, words, onEditStation)
                if (pending.isNotBlank()) {
                    // The warning colour starts at aiStart, so it covers the separating space, the
                    // fragment and its trailing ellipsis. Word highlights start at fragmentStart,
                    // so their match offsets point into the combined string.
                    val aiStart = length
                    if (transcript.isNotBlank()) {
                        append(" ")
                    }
                    val fragmentStart = length
                    append("$pending…")
                    addStyle(SpanStyle(color = Design.warning), aiStart, length)
                    highlightCwWords(pending, words, fragmentStart)
                }
            }
        }
    // Keying on maxValue re-runs the scroll once new content has been measured. The Int.MAX_VALUE
    // guard skips the value ScrollState reports while its content size is still unknown.
    LaunchedEffect(transcript, pending, ui.paused, scroll.maxValue) {
        if (!ui.paused && scroll.maxValue < Int.MAX_VALUE) {
            scroll.scrollTo(scroll.maxValue)
        }
    }
    Panel(modifier.testTag("rx-transcript-panel"), padding = 10.dp, spacing = 5.dp) {
        Between {
            SectionHeader(if (split) "Параллельная DSP∥AI расшифровка" else "Расшифровка CW")
            // Both inactive and paused map to the muted tone, while the text depends only on
            // ui.active. A paused active session therefore shows the receiving text in muted
            // colour.
            CwStatus(
                if (!ui.active) StatusTone.Ready
                else if (ui.paused) StatusTone.Ready
                else StatusTone.Live,
                if (ui.active) "ИДЁТ ПРИЁМ" else "ОЖИДАНИЕ ВВОДА",
            )
        }
        DecoderModePicker(
            mode = ui.settings.decoderMode,
            select = { mode ->
                viewModel.updateSettings { settings -> settings.copy(decoderMode = mode) }
            },
        )
        // This line appears only in AI mode, when the AI is not ready or the script is not Latin;
        // the script message takes priority over the availability label.
        if (
            ui.settings.decoderMode == DecoderMode.AI &&
            (comparison.availability != AiAvailability.Ready ||
                ui.settings.script != MorseScript.Latin)
        ) {
            CwText(
                if (ui.settings.script != MorseScript.Latin) {
                    "${ui.settings.aiModel.title} распознаёт латиницу · DSP"
                } else {
                    "${comparison.availability.label(ui.settings.aiModel)} · DSP"
                },
                size = 10,
                color = Design.warning,
            )
        }
        if (ui.settings.decoderMode == DecoderMode.AUTO &&
            comparison.availability == AiAvailability.Ready
        ) {
            // The inline DSP/AI excerpt appears only in AUTO mode with a ready AI and an excerpt
            // present. The DSP side is remembered, while the AI side is reformatted on each
            // recomposition.
            ui.comparisonExcerpt?.let {
                val spacedDsp = remember(it.dsp, spacing) { spacing.format(it.dsp) }
                ComparisonExcerpt(
                    it.copy(
                        dsp = spacedDsp,
                        ai = spacing.format(it.ai),
                    ),
                    words,
                )
            }
        }
        if (split) {
            // The label is null only for Latin script with a ready AI. When it is non-null,
            // SplitTranscript shows it above the text and hides the waiting placeholder.
            val aiLabel =
                when {
                    ui.settings.script != MorseScript.Latin ->
                        "${ui.settings.aiModel.title} распознаёт латиницу"
                    comparison.availability == AiAvailability.Ready -> null
                    else -> comparison.availability.label(ui.settings.aiModel)
                }
            Row(
                Modifier.fillMaxWidth().testTag("rx-split-transcript"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each split side builds its own annotated string with callsign links but no
                // provisional fragment; the pending preview is appended only in the single view.
                SplitTranscript(
                    "DSP",
                    remember(ui.candidates, dspText, words, onEditStation) {
                        buildAnnotatedString {
                            appendCwTranscript(
                                dspText,
                                ui.candidates,
                                words,
                                onEditStation,
                            )
                        }
                    },
                    waiting,
                    Design.accent,
                    ui.paused,
                    Modifier.weight(1f),
                )
                SplitTranscript(
                    "AI",
                    remember(ui.candidates, aiText, words, onEditStation) {
                        buildAnnotatedString {
                            appendCwTranscript(aiText, ui.candidates, words, onEditStation)
                        }
                    },
                    waiting,
                    Design.warning,
                    ui.paused,
                    Modifier.weight(1f),
                    aiLabel,
                )
            }
        } else {
            // The height is derived from 76 sp, so it scales with the user's font size, about four
            // lines at an 18 sp line height.
            Box(
                Modifier.fillMaxWidth()
                    .height(LocalDensity.current.run { 76.sp.toDp() })
                    .testTag("rx-transcript")
                    .verticalScroll(scroll),
            ) {
                if (annotated.isBlank()) {
                    CwText(waiting, 12, Design.muted)
                } else {
                    Text(
                        annotated,
                        color = Design.text,
                        fontSize = 12.1.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
        if (pending.isNotBlank()) {
            CwText("Предварительный фрагмент AI", 10, Design.warning)
        }
        // The lag line is shown only in AI mode and only when the comparison has measured a lag.
        comparison.lagMs
            ?.takeIf { ui.settings.decoderMode == DecoderMode.AI }
            ?.let { lag -> CwText("AI · задержка $lag мс", 10, Design.muted) }
        HorizontalDivider(color = Design.stroke)
        // On wide screens the left group (alphabet, copy) and the weighted right group (clear,
        // pause, compare) share one row. The right group aligns to the end, and FlowRow wraps it
        // when space runs out.
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AlphabetMenu(
                    script = ui.settings.script,
                    enabled = ui.ready,
                    select = { script -> viewModel.updateSettings { it.copy(script = script) } },
                )
                Action(
                    "Копия",
                    look = ButtonLook.Text,
                    enabled = copyTarget.isNotBlank(),
                    fontSize = 11,
                    compact = true,
                ) { copy(copyTarget) }
            }
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(
                    space = 4.dp,
                    alignment = Alignment.End
                ),
                verticalAlignment = Alignment.Top,
            ) {
                Action(
                    "Очистить",
                    look = ButtonLook.Secondary,
                    fontSize = 11,
                    compact = true,
                    onClick = viewModel::clearTranscript,
                )
                // The same action toggles pausing; its label follows ui.paused.
                Action(
                    if (ui.paused) "▶ Продолжить" else "Ⅱ Пауза",
                    fontSize = 11,
                    compact = true,
                    onClick = viewModel::pauseView,
                )
                Action(
                    "Сравнить",
                    look = ButtonLook.Secondary,
                    fontSize = 11,
                    compact = true,
                    onClick = onCompare,
                )
            }
        }
    }
}

/**
 * Maps the two transcript states to badge colours.
 */
private enum class StatusTone(val color: Color) { Ready(Design.muted), Live(Design.good) }

@Composable
private fun CwStatus(tone: StatusTone, text: String) = Badge(text, tone.color)

// Labelled, auto-scrolling transcript panel with an optional status line.
@Composable
private fun SplitTranscript(
    label: String,
    text: AnnotatedString,
    waiting: String,
    color: Color,
    paused: Boolean,
    modifier: Modifier,
    status: String? = null,
) {
    val scroll = rememberScrollState()
    // The height comes from 116 sp so the pane scales with font size, giving roughly six lines at
    // 18 sp.
    val panelHeight = with(LocalDensity.current) { 116.sp.toDp() }
    // Keep the newest text in view unless scrolling is paused.
    LaunchedEffect(text, paused, scroll.maxValue) {
        if (!paused && scroll.maxValue < Int.MAX_VALUE) {
            scroll.scrollTo(scroll.maxValue)
        }
    }
    Column(
        modifier = modifier
            .background(Design.field, RoundedCornerShape(6.dp))
            .padding(7.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        CwText(label, 11, color, true)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(panelHeight)
                .testTag("rx-split-$label")
                .verticalScroll(scroll),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The status line sits above the text. The waiting placeholder shows only when the
                // text is blank and there is no status.
                status?.let {
                    CwText(it, 11, Design.muted)
                }
                if (text.isNotBlank()) {
                    Text(text, color = color, fontSize = 12.sp, lineHeight = 18.sp)
                } else if (status == null) {
                    CwText(waiting, 11, Design.muted)
                }
            }
        }
    }
}

// Lays out the DSP and AI decodes of an excerpt side by side.
@Composable
private fun ComparisonExcerpt(excerpt: RxDecoderTexts, words: Set<String>) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag("rx-inline-comparison"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ComparisonColumn("DSP", excerpt.dsp, words, Design.accent, Modifier.weight(1f))
        ComparisonColumn("AI", excerpt.ai, words, Design.warning, Modifier.weight(1f))
    }
}

// One labelled, single-line, horizontally scrollable column with the watched words highlighted.
@Composable
private fun ComparisonColumn(
    label: String,
    text: String,
    words: Set<String>,
    tone: Color,
    modifier: Modifier,
) {
    val scroll = rememberScrollState()
    val formatted = remember(text, words) {
        buildAnnotatedString {
            if (text.isBlank()) {
                append("—")
            } else {
                // Newlines become spaces for the single-line view. This replaces one character
                // with one, so match ranges from the normalized text line up with the appended
                // string.
                val normalized = text.replace('\n', ' ')
                append(normalized)
                highlightCwWords(normalized, words)
            }
        }
    }
    // Jump back to the start whenever the text changes.
    LaunchedEffect(text) { scroll.scrollTo(0) }
    Column(
        modifier = modifier
            .background(Design.field, RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        CwText(label, 10, tone, true)
        // maxLines = 1 together with horizontal scroll lets long excerpts be swiped sideways
        // instead of wrapping.
        Text(
            formatted,
            color = tone,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            maxLines = 1,
            modifier = Modifier.horizontalScroll(scroll),
        )
    }
}

/**
 * Appends decoded CW text, highlights known words, turns received callsigns that
 * are among [candidates] into clickable links and marks undecodable characters.
 */
private fun AnnotatedString.Builder.appendCwTranscript(
    text: String,
    candidates: List<String>,
    words: Set<String>,
    editStation: (String) -> Unit,
) {
    append(text)
    highlightCwWords(text, words)
    // Each match is converted with fromReceived and linked only if the result is non-null and
    // listed in candidates. The link colour depends on whether the raw match, uppercased, is
    // itself a watched word, and the end index is exclusive, hence last + 1.
    Callsigns.matches(text).forEach { match ->
        val station = Callsigns.fromReceived(match.value)
        if (station != null && station in candidates) {
            val color = if (match.value.uppercase(Locale.ROOT) in words) Design.cwWord else Design.accent
            addLink(
                LinkAnnotation.Clickable(
                    station,
                    TextLinkStyles(style = SpanStyle(color = color, fontWeight = FontWeight.Bold)),
                ) { editStation(station) },
                match.range.first,
                match.range.last + 1,
            )
        }
    }
    // U+FFFD marks a character the decoder could not resolve.
    text.forEachIndexed { index, c ->
        if (c == '\ufffd') {
            // Each unresolved character is styled individually over a one-character range.
            addStyle(SpanStyle(color = Design.warning), index, index + 1)
        }
    }
}

/**
 * The offset shifts every match range when the text was appended after existing content, as with
 * the provisional AI fragment.
 */
fun AnnotatedString.Builder.highlightCwWords(
    text: String,
    words: Set<String>,
    offset: Int = 0,
) {
    CwVocabulary.matches(text, words).forEach { match ->
        addStyle(
            SpanStyle(color = Design.cwWord, fontWeight = FontWeight.SemiBold),
            offset + match.range.first,
            offset + match.range.last + 1,
        )
    }
}

@Composable
private fun AlphabetMenu(
    script: MorseScript,
    enabled: Boolean,
    select: (MorseScript) -> Unit,
) {
    // The menu's open flag is local to this composable; choosing an option closes it before select
    // is called.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Action(
            script.shortName + " ▾",
            Modifier
                .widthIn(min = 56.dp)
                .semantics {
                    contentDescription = "Алфавит приёма · ${script.shortName}"
                },
            enabled = enabled,
            fontSize = 11,
            look = ButtonLook.Primary,
            onClick = { expanded = true },
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = Design.cardRaised,
        ) {
            // Latin entries get the EN label; every other script entry gets the RU label.
            MorseScript.entries.forEach { option ->
                val label = if (option == MorseScript.Latin) {
                    "EN · Английский"
                } else {
                    "RU · Русский"
                }
                DropdownMenuItem(
                    text = { ChoiceOptionContent({ label }, option, script) },
                    onClick = {
                        expanded = false
                        select(option)
                    },
                )
            }
        }
    }
}

// StationDock: a divider, then a tinted box with a panel holding a row that shows
// the station's callsign and a reply action.
@Composable
fun StationDock(station: Station?, edit: () -> Unit, reply: () -> Unit) {
    HorizontalDivider(color = colorNavBorder)
    Box(Modifier.fillMaxWidth().background(Color(0xFF0E1B29)).padding(horizontal = 12.dp, vertical = 7.dp)) {
        Panel(Modifier, 7.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).heightIn(min = 48.dp).clip(RoundedCornerShape(8.dp)).clickable(onClickLabel = "Выбрать или исправить позывной", onClick = edit).padding(start = 4.dp), verticalArrangement = Arrangement.Center) {
                    // The label distinguishes three cases: confirmed station, unconfirmed station,
                    // and no station yet.
                    Label(if (station != null && station.confirmed) "Подтверждённый позывной" else if (station != null) "Предполагаемый позывной" else "Обнаруженный позывной")
                    CwText(station?.value ?: "—", 20, Design.accent, bold = true)
                }
                // Replying is disabled until a station exists; the callsign area stays tappable
                // for editing either way.
                Action("Ответить →", look = ButtonLook.Primary, enabled = station != null, onClick = reply)
            }
        }
    }
}

@Composable
fun StationEditor(
    value: String,
    change: (String) -> Unit,
    candidates: List<String>,
    close: () -> Unit,
    save: () -> Unit
) = DialogPanel("Позывной корреспондента", close) {
    // Typed input is cut to 25 characters before it reaches the caller.
    val onChange = remember(change) {
        { text: String -> change(text.take(25)) }
    }
    CwField("Позывной", value, onChange, placeholder = "Введите позывной")
    if (candidates.isNotEmpty()) {
        Label("Кандидаты из RX")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            candidates.forEach {
                // A candidate tap passes the candidate through change directly, not through the
                // 25-character onChange.
                Action(it, Modifier, ButtonLook.Control) { change(it) }
            }
        }
    }
    // Confirmation is enabled only when the trimmed, uppercased value passes
    // Callsigns.isCandidate. save takes no argument, so the caller saves the value it holds.
    Action(
        "Подтвердить",
        Modifier.fillMaxWidth(),
        ButtonLook.Primary,
        enabled = Callsigns.isCandidate(value.trim().uppercase())
    ) { save() }
}

@Composable
fun copyText(): (String) -> Unit {
    val context = LocalContext.current
    // The lambda is remembered per context. If the clipboard service is unavailable, nothing is
    // copied, yet the toast still shows on versions below 33.
    return remember(context) {
        { text: String ->
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("CW", text))
            // Android 13 and later show their own confirmation for clipboard copies.
            if (Build.VERSION.SDK_INT < 33) {
                Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

// Draws a five-bar input level meter and gives it a spoken description of the level in dBFS.
@Composable
fun LevelMeter(level: InputLevel) {
    Canvas(
        modifier = Modifier
            .size(width = 23.dp, height = 14.dp)
            .semantics {
                contentDescription = level.dbfs?.let { "Уровень входа $it dBFS" } ?: "Уровень входа отсутствует"
            },
    ) {
        // Bar i lights when the level exceeds −66 + 14·i dBFS, giving thresholds −66, −52, −38,
        // −24 and −10. At −30 dBFS the first three bars light, and a missing level counts as −96,
        // so all stay dark.
        repeat(5) { i ->
            val lit = (level.dbfs ?: -96) > -66 + i * 14
            // Bar heights grow from 25% to 93% of the canvas (0.25 + 4·0.17). Each bar is an
            // eighth of the width wide, placed at fifths.
            val h = size.height * (0.25f + i * 0.17f)
            // When the input clips, every lit bar turns to the warning colour; unlit bars stay as
            // dim accent.
            drawRoundRect(
                color = if (lit && level.clipped) Design.warning else Design.accent.copy(alpha = if (lit) 1f else 0.22f),
                topLeft = Offset(i * size.width / 5, size.height - h),
                size = Size(size.width / 8, h),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }
    }
}

/** Тап по водопаду — выстроить тон на пик рядом или ровно в точку касания. */
internal class WaterfallTapGestures(
    private val span: SpectrumRange,
    private val model: CompanionViewModel,
    private val stablePeaks: State<List<Int>>,
    private val livePeaks: State<List<SpectrumPeak>>,
) {
    /**
     * The snap tolerance is 12 dp converted to Hz and clamped to 12–48 Hz. For example, 12 dp =
     * 31.5 px on a 1000 px chart over 800 Hz gives 25 Hz. The nearest stable peak within tolerance
     * wins; failing that, the loudest live peak within tolerance; otherwise the exact tapped
     * frequency.
     */
    suspend fun PointerInputScope.detect() {
        detectTapGestures(onTap = { pos ->
            val tapHz = hzAt(pos.x, size.width, span)
            val bandHz = span.high - span.low
            val tolHz = (12.dp.toPx() * bandHz / size.width).
                roundToInt().coerceIn(12, 48)
            val snap = stablePeaks.value
                .filter { abs(it - tapHz) <= tolHz }
                .minByOrNull { abs(it - tapHz) }
                ?: livePeaks.value
                    .filter { abs(it.hz - tapHz) <= tolHz }
                    .maxByOrNull { it.db }
                    ?.hz
            model.setTone(snap ?: tapHz)
        })
    }
}

/** Перетаскивание тона по водопаду. */
internal class WaterfallDragGestures(
    private val span: SpectrumRange,
    private val drag: MutableState<Int?>,
    private val model: CompanionViewModel,
) {
    /**
     * Drag start and each move write the frequency under the finger into the shared state, and
     * each move consumes the pointer change. Drag end commits that frequency as the tone and
     * clears the state. Cancel only clears it, so an interrupted drag leaves the tone unchanged.
     */
    suspend fun PointerInputScope.detect() {
        detectHorizontalDragGestures(
            onDragStart = { off -> drag.value = hzAt(off.x, size.width, span) },
            onDragEnd = {
                drag.value?.let { model.setTone(it) }
                drag.value = null
            },
            onDragCancel = { drag.value = null },
            onHorizontalDrag = { change, _ ->
                change.consume()
                drag.value = hzAt(change.position.x, size.width, span)
            },
        )
    }
}
