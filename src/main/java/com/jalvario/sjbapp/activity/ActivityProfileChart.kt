/*
 * Renders elevation and speed profile charts in Compose, with range selection by dragging.
 * ActivityProfileChartsView builds one ActivityProfileSeries and holds a single selected index
 * range, which it passes to every card it shows. Each card derives its axis bounds and a clamped
 * index pair, places the A/B badges, and draws its canvas through drawProfileChart. Drags on the
 * canvas go through pointerInputDragSelect and pxToIndex and come back as index ranges through
 * onRangeChange, so a selection made on one chart dims the other too. ProfileStatsGrid then
 * formats each stat for that shared range, or for null when nothing is selected.
 */
package com.jalvario.sjbapp.activity

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.data.ApiActivityPoint
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.theme.AppTheme
import com.jalvario.sjbapp.ui.theme.parseHexColor
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The canvas is PLOT_HEIGHT plus LABEL_STRIP_HEIGHT tall: the data occupies the top PLOT_HEIGHT
 * and the x labels sit in the strip below. AXIS_LEFT is where horizontal gridlines begin and is
 * the right edge of the y labels.
 */
private val PLOT_HEIGHT = 200.dp
private val LABEL_STRIP_HEIGHT = 22.dp
private val AXIS_LEFT = 44.dp
private val BADGE_ROW_HEIGHT = 26.dp

// Elevation and speed profile cards sharing one A/B range selection; dragging
// across either chart selects a sub-range whose stats are shown under each card.
@Composable
fun ActivityProfileChartsView(points: List<ApiActivityPoint>, settings: AppSettings) {
    // With fewer than three points nothing is composed at all, not even an empty card.
    if (points.size < 3) return
    // The series is rebuilt only when the points list changes, not on every recomposition.
    val series = remember(points) { ActivityProfileSeries(points) }
    // The selection is keyed to points, so loading a new activity resets it to null; both cards
    // read and write this same state.
    var selectedRange by remember(points) { mutableStateOf<IntRange?>(null) }
    // settings.t picks one of the three language variants, and the one hint string is shared by
    // both cards.
    val hint = settings.t(
        "Ничего не выделено — потяни по графику ниже, чтобы увидеть статистику отрезка.",
        "Nothing selected — click and drag below to see the stats for a specific part of the route.",
        "Nekas nav atlasīts — velc pa grafiku zemāk, lai redzētu posma statistiku."
    )

    Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        // Each card is shown only when the series has the data it needs, so zero, one or two cards
        // may appear.
        if (series.hasElevation) {
            ActivityProfileCard(
                title = settings.t("Высота", "Elevation", "Augstums"),
                hint = hint,
                lineColor = parseHexColor("6B8E4E"),
                fillColor = parseHexColor("A3BF8A").copy(alpha = 0.45f),
                xValues = series.distKm,
                yValues = series.eleSmooth,
                xFormatter = { ActivityProfileFormat.distanceTick(it, "km", "m") },
                yFormatter = { "${it.roundToInt()} m" },
                badgeStartColor = parseHexColor("5C7A3A"),
                badgeEndColor = parseHexColor("B5502E"),
                stats = listOf(
                    settings.t("Набор", "Uphill", "Kāpums") to { r ->
                        ActivityProfileFormat.meters(series.elevationUphill(r))
                    },
                    settings.t("Спуск", "Downhill", "Kritums") to { r ->
                        ActivityProfileFormat.meters(series.elevationDownhill(r))
                    },
                    settings.t("Высшая точка", "Highest point", "Augstākais punkts") to { r ->
                        ActivityProfileFormat.meters(series.elevationHighest(r))
                    },
                    settings.t("Низшая точка", "Lowest point", "Zemākais punkts") to { r ->
                        ActivityProfileFormat.meters(series.elevationLowest(r))
                    },
                ),
                selectedRange = selectedRange,
                onRangeChange = { selectedRange = it },
            )
        }
        // The speed card plots speedSmooth against timeS, so its x axis and its badges follow
        // time, not distance.
        if (series.hasTime) {
            ActivityProfileCard(
                title = settings.t("Профиль скорости", "Speed Profile", "Ātruma profils"),
                hint = hint,
                lineColor = parseHexColor("8B8368"),
                fillColor = parseHexColor("A39F82").copy(alpha = 0.4f),
                xValues = series.timeS,
                yValues = series.speedSmooth,
                xFormatter = { ActivityProfileFormat.hoursMinutes(it) },
                yFormatter = { "%.1f km/h".format(it) },
                badgeStartColor = parseHexColor("5C7A3A"),
                badgeEndColor = parseHexColor("B5502E"),
                stats = listOf(
                    settings.t("Скорость", "Speed", "Ātrums") to { r ->
                        "%.1f km/h".format(series.avgSpeed(r))
                    },
                    settings.t("Время в движении", "Moving Time", "Kustības laiks") to { r ->
                        ActivityProfileFormat.hoursMinutes(series.movingTime(r))
                    },
                    settings.t("Общее время", "Elapsed Time", "Kopējais laiks") to { r ->
                        ActivityProfileFormat.hoursMinutes(series.elapsedTime(r))
                    },
                ),
                selectedRange = selectedRange,
                onRangeChange = { selectedRange = it },
            )
        }
    }
}

/**
 * Draws one titled profile card: it pads the y axis to step-aligned bounds, overlays the A/B
 * badges at the selected indices, draws the chart and puts the range's stats below. xValues must
 * be ascending and the same length as yValues.
 */
@Composable
private fun ActivityProfileCard(
    title: String,
    hint: String,
    lineColor: Color,
    fillColor: Color,
    xValues: List<Double>,
    yValues: List<Double>,
    xFormatter: (Double) -> String,
    yFormatter: (Double) -> String,
    badgeStartColor: Color,
    badgeEndColor: Color,
    stats: List<Pair<String, (IntRange?) -> String>>,
    selectedRange: IntRange?,
    onRangeChange: (IntRange?) -> Unit,
) {
    val pointCount = xValues.size
    // The x bounds come from the first and last elements, which relies on xValues being ascending.
    val xMin = xValues.firstOrNull() ?: 0.0
    val xMax = xValues.lastOrNull() ?: 1.0
    val yMin = yValues.minOrNull() ?: 0.0
    val yMax = yValues.maxOrNull() ?: 1.0
    // The padding is 12% of the data span but at least 1, so a flat series still gets a band of
    // nonzero height.
    val yPadding = max((yMax - yMin) * 0.12, 1.0)
    val yStep = ActivityProfileFormat.niceStep(yMax - yMin, 4.0)
    // Bounds are widened to whole multiples of yStep; for example yMin 100, yMax 180 and a step of
    // 20 give a padding of 9.6, a low of floor(90.4/20)*20 = 80 and a high of ceil(189.6/20)*20 =
    // 200.
    val plottedLow = floor((yMin - yPadding) / yStep) * yStep
    val plottedHigh = ceil((yMax + yPadding) / yStep) * yStep

    // Without a selection the pair spans every index; otherwise both ends are clamped into valid
    // indices and ordered, so 5..900 with 300 points becomes (5, 299).
    val clampedRange = remember(selectedRange, pointCount) {
        if (selectedRange == null) {
            0 to max(0, pointCount - 1)
        } else {
            val a = selectedRange.first.coerceIn(0, max(0, pointCount - 1))
            val b = selectedRange.last.coerceIn(0, max(0, pointCount - 1))
            if (a <= b) a to b else b to a
        }
    }

    val density = LocalDensity.current
    val labelColor = AppTheme.colors.inkSecondary
    val dimColor = AppTheme.colors.bgPaper
    // The Paint is remembered per density and label colour; drawProfileChart changes its textAlign
    // on each draw.
    val labelPaint = remember(density, labelColor) {
        Paint().apply {
            isAntiAlias = true
            // 10sp is converted to pixels here because the native canvas text API takes pixel
            // sizes.
            textSize = with(density) { 10.sp.toPx() }
            color = labelColor.toArgb()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, color = AppTheme.colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
        // The hint appears only while there is no selection, which shifts the chart down by its
        // height.
        if (selectedRange == null) {
            Text(hint, color = AppTheme.colors.inkSecondary, fontSize = 12.5.sp,
                modifier = Modifier.padding(bottom = 16.dp))
        }

        // Both the badge row and the canvas fill this column's width, so the measured width lets
        // badge positions match the chart's x mapping.
        var widthPx by remember { mutableStateOf(0f) }
        Column(modifier = Modifier.fillMaxWidth().onSizeChanged { widthPx = it.width.toFloat() }) {
            // A/B badge row, positioned over the dragged range's start/end points.
            Box(modifier = Modifier.fillMaxWidth().height(BADGE_ROW_HEIGHT)) {
                // Badges are placed only after the row has been measured, because xToPx needs
                // the real width.
                if (pointCount > 0 && widthPx > 0f) {
                    // A marks the lower clamped index and B the upper one.
                    ProfileBadge(
                        label = "A",
                        color = badgeStartColor,
                        xPx = xToPx(xValues[clampedRange.first], xMin, xMax, widthPx),
                    )
                    ProfileBadge(
                        label = "B",
                        color = badgeEndColor,
                        xPx = xToPx(xValues[clampedRange.second], xMin, xMax, widthPx),
                    )
                }
            }

            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(PLOT_HEIGHT + LABEL_STRIP_HEIGHT)
                    .pointerInputDragSelect(
                        pointCount = pointCount,
                        xValues = xValues,
                        xMin = xMin,
                        xMax = xMax,
                        onRangeChange = onRangeChange,
                    )
            ) {
                drawProfileChart(
                    pointCount = pointCount,
                    xValues = xValues,
                    yValues = yValues,
                    xMin = xMin,
                    xMax = xMax,
                    yMin = plottedLow,
                    yMax = plottedHigh,
                    yStep = yStep,
                    lineColor = lineColor,
                    fillColor = fillColor,
                    xFormatter = xFormatter,
                    yFormatter = yFormatter,
                    plotHeightPx = PLOT_HEIGHT.toPx(),
                    axisLeftPx = AXIS_LEFT.toPx(),
                    hasSelection = selectedRange != null,
                    clampedRange = clampedRange,
                    dimAlpha = 0.72f,
                    dimColor = dimColor,
                    labelPaint = labelPaint,
                )
            }
        }

        // The raw selectedRange, which may be null, is passed on rather than the clamped pair.
        ProfileStatsGrid(stats, selectedRange)
    }
}

/**
 * Draws a 26dp circular badge centred horizontally on xPx.
 */
@Composable
private fun ProfileBadge(label: String, color: Color, xPx: Float) {
    val density = LocalDensity.current
    // Subtracting 13dp, half the badge size, centres the badge on the point instead of
    // left-aligning it there.
    val xDp = with(density) { (xPx - 13.dp.toPx()).toDp() }
    Box(
        modifier = Modifier
            .offset(x = xDp)
            .size(26.dp)
            .shadow(3.dp, CircleShape)
            .background(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Lays out the stats two per row under a divider line, each stat value above its label.
 */
@Composable
private fun ProfileStatsGrid(stats: List<Pair<String, (IntRange?) -> String>>, range: IntRange?) {
    Column {
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(AppTheme.colors.rule))
        Column(
            modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Four elevation stats make two full rows; the three speed stats leave one stat alone
            // in the second row.
            stats.chunked(2).forEach { rowStats ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowStats.forEach { (label, format) ->
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(format(range), fontSize = 20.sp, fontWeight = FontWeight.Black, color = AppTheme.colors.ink)
                            Text(label, fontSize = 12.sp, color = AppTheme.colors.inkSecondary)
                        }
                    }
                    // The spacer takes the empty second column so that a lone stat keeps half the
                    // width instead of stretching across.
                    if (rowStats.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

// Maps an x value linearly onto [0, width]; a zero span is treated as 1.
private fun xToPx(x: Double, xMin: Double, xMax: Double, width: Float): Float {
    // A zero span would divide by zero; with it treated as 1, every point maps to x = 0.
    val span = (xMax - xMin).let { if (it == 0.0) 1.0 else it }
    return ((x - xMin) / span * width).toFloat()
}

/**
 * Maps a y value into the plot height, flipped because canvas y grows downward: yMin lands at
 * plotHeightPx and yMax at 0.
 */
private fun yToPx(yMax: Double, yMin: Double, plotHeightPx: Float, y: Double): Float {
    val span = (yMax - yMin).let { if (it == 0.0) 1.0 else it }
    return plotHeightPx - ((y - yMin) / span * plotHeightPx).toFloat()
}

/**
 * Converts a pixel x into the index of the first point whose x value is at or past that position,
 * returning the last index if none is.
 */
private fun pxToIndex(px: Float, width: Float, xValues: List<Double>, xMin: Double, xMax: Double): Int {
    if (width <= 0f || xValues.isEmpty()) return 0
    // Clamping the fraction lets drags past either edge select the first or last point.
    val fraction = (px / width).toDouble().coerceIn(0.0, 1.0)
    val targetX = xMin + fraction * (xMax - xMin)
    // Binary search for the first point at or past targetX (xValues ascending).
    var lo = 0
    var hi = xValues.size - 1
    while (lo < hi) {
        val mid = (lo + hi) / 2
        // For example, with xValues 0,1,2,3, width 300 and px 150 the target is 1.5; mid 1 moves
        // lo to 2, mid 2 sets hi to 2, and the result is index 2.
        if (xValues[mid] < targetX) lo = mid + 1 else hi = mid
    }
    return lo
}

/**
 * Turns horizontal drags into ascending index ranges reported through onRangeChange, and reports
 * null when a gesture ends without a qualifying move.
 */
private fun Modifier.pointerInputDragSelect(
    pointCount: Int,
    xValues: List<Double>,
    xMin: Double,
    xMax: Double,
    onRangeChange: (IntRange?) -> Unit,
): Modifier = this.then(
    Modifier.pointerInput(pointCount, xMin, xMax) {
        // These variables hold per-gesture state and live for as long as the pointerInput
        // coroutine does.
        var dragStartIndex: Int? = null
        // This stays false until a move spreads at least two indices from the start; onDragEnd
        // uses it to tell a real selection from a tap.
        var didDrag = false
        detectDragGestures(
            onDragStart = { offset ->
                dragStartIndex = pxToIndex(offset.x, size.width.toFloat(), xValues, xMin, xMax)
                didDrag = false
            },
            onDragEnd = {
                if (!didDrag) {
                    // Tap without a real drag -> clear selection.
                    onRangeChange(null)
                }
                dragStartIndex = null
            },
            onDragCancel = { dragStartIndex = null },
            onDrag = { change, _ ->
                val idx = pxToIndex(change.position.x, size.width.toFloat(), xValues, xMin, xMax)
                val start = dragStartIndex ?: return@detectDragGestures
                if (abs(idx - start) >= 2) {
                    didDrag = true
                    // Dragging right to left still yields an ascending range.
                    onRangeChange(min(start, idx)..max(start, idx))
                }
            },
        )
    }
)

/**
 * Paints, in order, the y gridlines and labels, the filled area, the line, the dimming over
 * unselected parts, and then the x gridlines and labels. The y bounds passed in are the padded,
 * step-aligned ones.
 */
private fun DrawScope.drawProfileChart(
    pointCount: Int,
    xValues: List<Double>,
    yValues: List<Double>,
    xMin: Double,
    xMax: Double,
    yMin: Double,
    yMax: Double,
    yStep: Double,
    lineColor: Color,
    fillColor: Color,
    xFormatter: (Double) -> String,
    yFormatter: (Double) -> String,
    plotHeightPx: Float,
    axisLeftPx: Float,
    hasSelection: Boolean,
    clampedRange: Pair<Int, Int>,
    dimAlpha: Float,
    dimColor: Color,
    labelPaint: Paint,
) {
    // Fewer than two points cannot form a line, and this return also guards the indexing of the
    // last point below.
    if (pointCount < 2) return
    val w = size.width
    if (w <= 0f) return
    val gridColor = Color.Gray.copy(alpha = 0.25f)

    // Y gridlines + labels.
    labelPaint.textAlign = Paint.Align.RIGHT
    var yTick = yMin
    // The small epsilon keeps the top tick even if repeated additions of the step drift just above
    // yMax; 80 to 200 by 20 gives seven lines.
    while (yTick <= yMax + 0.0001) {
        val py = yToPx(yMax, yMin, plotHeightPx, yTick)
        drawLine(
            color = gridColor,
            start = Offset(axisLeftPx, py),
            end = Offset(w, py),
            strokeWidth = 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f),
        )
        // Labels are right-aligned 4px left of the axis, and shifting the baseline by a third of
        // the text size roughly centres them on the gridline.
        drawContext.canvas.nativeCanvas.drawText(yFormatter(yTick), axisLeftPx - 4f, py + labelPaint.textSize / 3f, labelPaint)
        yTick += yStep
    }

    // Filled area under the line.
    val areaPath = Path().apply {
        // The area starts at the baseline under the first point, follows the data and drops back
        // to the baseline, so closing the path gives a fillable polygon.
        moveTo(xToPx(xValues[0], xMin, xMax, w), plotHeightPx)
        for (i in 0 until pointCount) {
            lineTo(xToPx(xValues[i], xMin, xMax, w), yToPx(yMax, yMin, plotHeightPx, yValues[i]))
        }
        lineTo(xToPx(xValues[pointCount - 1], xMin, xMax, w), plotHeightPx)
        close()
    }
    drawPath(areaPath, color = fillColor)

    // Line, stroke-only.
    val linePath = Path().apply {
        moveTo(xToPx(xValues[0], xMin, xMax, w), yToPx(yMax, yMin, plotHeightPx, yValues[0]))
        for (i in 1 until pointCount) {
            lineTo(xToPx(xValues[i], xMin, xMax, w), yToPx(yMax, yMin, plotHeightPx, yValues[i]))
        }
    }
    // The stroke width is given in dp and converted so the line looks the same on every screen
    // density.
    drawPath(linePath, color = lineColor, style = Stroke(width = 2.5f.dp.toPx()))

    // Unselected portions dimmed out.
    if (hasSelection) {
        // The covers are drawn after the fill and the line so that they fade both, and they cover
        // only the plot, not the label strip.
        val (a, b) = clampedRange
        val pxA = xToPx(xValues[a], xMin, xMax, w)
        val pxB = xToPx(xValues[b], xMin, xMax, w)
        val dim = dimColor.copy(alpha = dimAlpha)
        // Each side of the A/B range is covered by a translucent rectangle, and one is drawn only
        // when it has positive width. The left cover starts at 0, where the line starts too.
        if (pxA > 0f) drawRect(color = dim, topLeft = Offset(0f, 0f), size = Size(pxA, plotHeightPx))
        if (pxB < w) drawRect(color = dim, topLeft = Offset(pxB, 0f), size = Size(w - pxB, plotHeightPx))
    }

    // X-axis tick labels + faint vertical gridlines at 0/20/40/60/80/100% of the range.
    labelPaint.textAlign = Paint.Align.CENTER
    val tickCount = 5
    // Iterating 0..5 gives six ticks; a 0 to 10 km range is labelled 0, 2, 4, 6, 8 and 10.
    for (i in 0..tickCount) {
        val value = xMin + (i.toDouble() / tickCount.toDouble()) * (xMax - xMin)
        val px = xToPx(value, xMin, xMax, w)
        drawLine(
            color = gridColor,
            start = Offset(px, 0f),
            end = Offset(px, plotHeightPx),
            strokeWidth = 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f),
        )
        // Label centres are kept 24px inside each edge so the first and last labels are not cut
        // off.
        val clampedX = px.coerceIn(24f, w - 24f)
        // The baseline sits one text size plus 6px below the plot, inside the label strip.
        drawContext.canvas.nativeCanvas.drawText(xFormatter(value), clampedX, plotHeightPx + 6f + labelPaint.textSize, labelPaint)
    }
}
