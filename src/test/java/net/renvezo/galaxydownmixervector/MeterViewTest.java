/*
 * Renders MeterView under the app theme and checks real pixels. After update(true) with a full
 * first level, the first bar takes the primary colour and the second stays an empty track.
 * update(false) then zeroes rms[0], and the first bar reverts to the track colour.
 */
package net.renvezo.galaxydownmixervector;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The resources APK and the theme, as MeterView reads them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeterViewTest {
    @Test
    public void drawsLevelsInTheThemeColours() {
        var context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_Downmixer);
        var view = new MeterView(context, null);
        assertEquals(context.getString(R.string.meter_accessibility), view.getContentDescription());
        // Without measure and layout the view stays 0 by 0, and the bitmap in pixel could not be
        // created.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 300);
        view.rms[0] = 1;
        view.peak[0] = 1;
        view.update(true);
        // The first bar is full in colorPrimary; the second is an empty track in colorSurfaceVariant.
        assertEquals(0xFF00796B, pixel(view, 30, 50));
        assertEquals(0xFFDCE5E3, pixel(view, 90, 50));
        view.update(false);
        assertEquals(0f, view.rms[0], 0);
        assertEquals(0xFFDCE5E3, pixel(view, 30, 50));
    }

    /**
     * Redraws the view into a new bitmap on every read; the NATIVE graphics mode above is what
     * makes Robolectric rasterize real pixels.
     */
    private static int pixel(View view, int x, int y) {
        var bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
