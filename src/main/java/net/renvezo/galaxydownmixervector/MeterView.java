/*
 * Draws one vertical meter per channel label, arranged in three rows: a track, a filled RMS bar
 * and a thin peak line. The owner fills the package-visible peak and rms arrays, then calls
 * update, which redraws, or zeroes both arrays first when metering is inactive.
 */
package net.renvezo.galaxydownmixervector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.material.color.MaterialColors;

public final class MeterView extends View {
    /**
     * Six labels per row: indices 0 to 5 form the first row and 6 to 11 the second, with L and R
     * alone on the third.
     */
    static final String[] LABELS =
        {"FL", "FR", "C", "LFE", "BL", "BR", "SL", "SR", "TFL", "TFR", "TBL", "TBR", "L", "R"};
    final float[] peak = new float[MatrixMeter.CHANNELS];
    final float[] rms = new float[MatrixMeter.CHANNELS];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;
    private final int primary = MaterialColors.getColor(this, androidx.appcompat.R.attr.colorPrimary);
    private final int surface = MaterialColors.getColor(this,
        com.google.android.material.R.attr.colorSurfaceVariant);
    private final int text = MaterialColors.getColor(this,
        com.google.android.material.R.attr.colorOnSurface);

    public MeterView(Context context, @Nullable AttributeSet attributes) {
        super(context, attributes);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
            getResources().getDisplayMetrics()));
        setContentDescription(context.getString(R.string.meter_accessibility));
    }

    void update(boolean active) {
        if (!active) {
            java.util.Arrays.fill(peak, 0);
            java.util.Arrays.fill(rms, 0);
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each row takes a third of the view height.
        float bottom = getHeight() / 3f;
        for (int index = 0; index < LABELS.length; index++) {
            int row = index / 6;
            // The third row splits the width in two, not six. At 600 px wide, L centers at 150 and
            // R at (13 % 6 + .5) × 300 = 450.
            float buckets = row == 2 ? 2f : 6f, width = getWidth() / buckets;
            float center = (index % 6 + .5f) * width;
            // floor stops 18 dp above the row's end, leaving room for the label drawn 13 dp below
            // it.
            float top = dp * 2 + row * bottom, floor = top + bottom - dp * 18;
            // Bars take 58% of their slot but never more than 22 dp.
            float barWidth = Math.min(width * .58f, dp * 22), radius = dp * 3;
            paint.setColor(surface);
            canvas.drawRoundRect(center - barWidth / 2, top, center + barWidth / 2, floor,
                radius, radius, paint);
            paint.setColor(primary);
            float height = level(rms[index]) * (floor - top);
            // Drawn only when the bar has a positive height, so silence leaves just the track.
            if (floor - height < floor) canvas.drawRoundRect(center - barWidth / 2, floor - height,
                center + barWidth / 2, floor, radius, radius, paint);
            float peakY = floor - level(peak[index]) * (floor - top);
            // The peak marker is a 1 dp line, skipped when the peak maps to 0.
            if (peakY < floor) canvas.drawRect(center - barWidth / 2, peakY,
                center + barWidth / 2, peakY + dp, paint);
            paint.setColor(text);
            canvas.drawText(LABELS[index], center, floor + dp * 13, paint);
        }
    }
    /**
     * Maps a linear amplitude onto a 60 dB scale: 1 gives 1, 0.1 (-20 dB) gives 1 - 1/3 ≈ 0.67,
     * and anything at or below 0.001 gives 0. Values above 1 are capped at 1.
     */
    private static float level(float value) {
        if (value <= 0.001) return 0; // -60dB.
        return (float) Math.min(1, Math.log10(value) / 3 + 1);
    }
}
