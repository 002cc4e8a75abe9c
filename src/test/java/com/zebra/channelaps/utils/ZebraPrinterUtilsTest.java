package com.zebra.channelaps.utils;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZebraPrinterUtilsTest {

    @Test
    public void printPageBecomesOneBitRasterForGfa() {
        // A white 12 x 3 page with a black bar over columns 2-9 of the middle row, drawn as the
        // print service draws its pages.
        Bitmap page = Bitmap.createBitmap(12, 3, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        new Canvas(page).drawRect(2, 1, 10, 2, paint);
        page.setPixel(11, 2, Color.BLACK);

        byte[] raster = ZebraPrinterUtils.convertToGrayscale(ZebraPrinterUtils.getBytesFromBitmap(page));
        assertArrayEquals(new byte[] {0, 0, 0x3F, (byte) 0xC0, 0, 0x10}, raster);
    }
}
