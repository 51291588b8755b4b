/*
 * Tests the downscaling decoder of ImageProcessingFunctions on generated PNG files, and checks
 * that data which is not a picture, or that cannot be found, decodes to null.
 */
package com.beltator.famousstories.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingFunctionsTest {

    ImageProcessingFunctions ipf = new ImageProcessingFunctions();

    /**
     * The test writes a blank ARGB PNG of the given size to a temporary file and returns its path.
     */
    static String picture(int width, int height) throws Exception {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void picturesAreSampledDownByPowersOfTwoToNoLessThanAsked() throws Exception {
        // For 1000x840 with 200x200 asked, one halving gives 500x420 and a second gives 250x210. A
        // third would give 125x105, below the size asked, so the result is 250x210.
        Bitmap large = ipf.decodeSampledBitmapFromFile(picture(1000, 840), 200, 200);
        assertEquals(250, large.getWidth());
        assertEquals(210, large.getHeight());
        // A picture already smaller than asked is decoded at full size.
        Bitmap small = ipf.decodeSampledBitmapFromFile(picture(150, 100), 200, 200);
        assertEquals(150, small.getWidth());
        assertEquals(100, small.getHeight());
    }

    @Test
    public void whatIsNoPictureGivesNull() throws Exception {
        // As on a device, data that is no picture decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = File.createTempFile("text", ".png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no picture here".getBytes());
        }
        assertNull(ipf.decodeSampledBitmapFromFile(text.getPath(), 100, 100));
        assertNull(ipf.decodeSampledBitmapFromFile(text.getPath() + ".missing", 100, 100));
        // Nothing listens on localhost port 1, so the stream decode fails and gives null.
        assertNull(ipf.decodeSampledBitmapFromStream("http://localhost:1/uploads/none.png", 100, 100));
    }
}
