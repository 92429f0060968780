/*
 * Inflates the preferences layout as a ScrimInsetsFrameLayout inside a 100 by 200 host and gives
 * it a 20-pixel top and 10-pixel bottom system-window inset. It then draws the host into a bitmap
 * and checks the pixels on either side of each inset edge.
 */
package com.SoldeDex.andapps18;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The preferences layout's ScrimInsetsFrameLayout paints its scrim over the insets it is given. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    @Test
    public void drawsScrimOverTopAndBottomInsets() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_Material_Light_NoActionBar);
        FrameLayout host = new FrameLayout(context);
        ScrimInsetsFrameLayout scrimView = (ScrimInsetsFrameLayout) LayoutInflater.from(context)
                .inflate(R.layout.podcast_preferences_layout, host, false);
        host.addView(scrimView);
        // Insets.of takes left, top, right, bottom, so only the top gets 20 pixels and only the
        // bottom gets 10.
        scrimView.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 20, 0, 10)).build());
        host.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, 100, 200);

        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        host.draw(new Canvas(bitmap));

        // Row 19 is the last row of the 20-pixel top inset and row 20 the first row below it.
        // 0x44000000 is black at alpha 0x44, and 0 means nothing was drawn, so the layout's
        // content leaves these rows transparent.
        assertEquals(0x44000000, bitmap.getPixel(50, 19));
        assertEquals(0, bitmap.getPixel(50, 20));
        assertEquals(0, bitmap.getPixel(50, 189));
        // The bottom inset covers rows 190 to 199 of the 200-pixel height, so row 189 stays clear
        // and row 190 is scrim.
        assertEquals(0x44000000, bitmap.getPixel(50, 190));
    }
}
