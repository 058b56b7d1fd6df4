/*
 * Tests the size pickers, the preview transform and the content-uri copy in Utils. Camera
 * parameters come from Robolectric's camera with both size lists overwritten, so each test
 * controls exactly which sizes are offered. A small content provider that names a file but serves
 * none checks that a copy that fails returns null and closes its cursor.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Opens camera 0 only to obtain a Parameters object and releases it at once. It then replaces
     * both size lists with the comma-separated WxH strings it is given.
     */
    private static Camera.Parameters parameters(String previewSizes, String pictureSizes) {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        parameters.set("preview-size-values", previewSizes);
        parameters.set("picture-size-values", pictureSizes);
        return parameters;
    }

    private static String size(Camera.Size size) {
        return size.width + "x" + size.height;
    }

    @Test
    public void pictureSizeIsChosenInTheQualityBandByAspectRatioThenDimensions() {
        Camera.Parameters p = parameters("640x480",
                "4000x3000,3840x2160,3264x2448,1920x1080,1600x1200,1280x960,640x480");
        // Expected picks for the same 1920x1080 request: low gives the exact match, medium
        // 3264x2448, high 3840x2160, min 1280x960 even though 640x480 is smaller, and max the
        // largest, 4000x3000. So the quality word decides the band first, and the ratio and
        // dimensions decide within it.
        assertEquals("1920x1080", size(Utils.getOptimalPictureSize(p, 1920, 1080, "low")));
        assertEquals("1600x1200", size(Utils.getOptimalPictureSize(p, 1600, 1200, "low")));
        // An unrecognised quality word is expected to give the same result as low here.
        assertEquals("1920x1080", size(Utils.getOptimalPictureSize(p, 1920, 1080, "unknown")));
        assertEquals("3264x2448", size(Utils.getOptimalPictureSize(p, 1920, 1080, "medium")));
        assertEquals("3840x2160", size(Utils.getOptimalPictureSize(p, 1920, 1080, "high")));
        assertEquals("1280x960", size(Utils.getOptimalPictureSize(p, 1920, 1080, "min")));
        assertEquals("4000x3000", size(Utils.getOptimalPictureSize(p, 1920, 1080, "max")));
    }

    @Test
    public void emptyQualityBandFallsBackToEverySize() {
        // With only these two sizes the high band holds nothing. The pick then comes from all
        // sizes and matches each request exactly.
        Camera.Parameters p = parameters("640x480", "1920x1080,1280x960");
        assertEquals("1280x960", size(Utils.getOptimalPictureSize(p, 1280, 960, "high")));
        assertEquals("1920x1080", size(Utils.getOptimalPictureSize(p, 1920, 1080, "high")));
    }

    @Test
    public void previewSizeMatchesTheViewsAspectRatio() {
        // All preview sizes are listed landscape, while the requests below pass both portrait and
        // landscape width and height pairs.
        Camera.Parameters p = parameters("1920x1080,1280x720,640x480", "640x480");
        // A portrait view is matched through the closest height among the sizes of its ratio.
        assertEquals("1920x1080", size(Utils.getOptimalSizeByBest(p, 1080, 1920)));
        // A landscape view takes the first size of its ratio from the reversed list.
        assertEquals("1280x720", size(Utils.getOptimalSizeByBest(parameters("1920x1080,1280x720,640x480", "640x480"), 1920, 1080)));
        // No size of the ratio: the closest height.
        assertEquals("640x480", size(Utils.getOptimalSizeByBest(parameters("1920x1080,640x480", "640x480"), 500, 500)));
    }

    @Test
    public void surfaceTransformCropsTheLongerSideAroundTheCentre() {
        float[] values = new float[9];
        // With 1080x1920 and 1920x1080, the width-to-height ratios are 0.5625 and about 1.78. The
        // x axis is therefore scaled by their quotient, about 3.16, and shifted by
        // 1080*(1-3.16)/2, about -1167, so x=540 maps to itself: 540*3.16-1167 ≈ 540.
        Utils.calculateSurfaceHolderTransform(1080, 1920, 1920, 1080).getValues(values);
        float scale = (1920f / 1080) / (1080f / 1920);
        assertArrayEquals(new float[]{scale, 0, 1080 * (1 - scale) / 2, 0, 1, 0, 0, 0, 1}, values, 0.01f);

        // Swapping both pairs moves the same scale and shift from the x axis onto the y axis.
        Utils.calculateSurfaceHolderTransform(1920, 1080, 1080, 1920).getValues(values);
        assertArrayEquals(new float[]{1, 0, 0, 0, scale, 1080 * (1 - scale) / 2, 0, 0, 1}, values, 0.01f);
        // Both pairs have the ratio 2, so no correction is needed and the identity matrix is
        // expected.
        assertEquals(new Matrix(), Utils.calculateSurfaceHolderTransform(100, 50, 200, 100));
    }

    /** Names each row "a.jpg" but serves no file, as a provider that denies reading does. */
    public static class UnreadableProvider extends ContentProvider {
        /**
         * Static so that, after the call, the test can check that the cursor this provider
         * returned was closed.
         */
        static MatrixCursor cursor;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A new cursor is made on every query, so the field always holds the latest one.
            cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"a.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contentThatCannotBeCopiedGivesNullAndClosesItsCursor() {
        Robolectric.setupContentProvider(UnreadableProvider.class, "unreadable");
        // The query names a.jpg, but opening the uri fails because the provider does not override
        // openFile, whose default throws FileNotFoundException. The copy must then give null.
        assertNull(Utils.uriToFileApiQ(RuntimeEnvironment.getApplication(), Uri.parse("content://unreadable/1")));
        assertTrue(UnreadableProvider.cursor.isClosed());
    }
}
