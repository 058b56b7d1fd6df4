/*
 * Exercises the saving helpers under Robolectric: the cached photo and video paths kept in
 * BaseCamera, writing a JPEG into the sandbox, inserting a picture and copying a video into the
 * MediaStore, and drawing a view into a bitmap of a chosen size. setUp runs before every test and
 * resets the static save settings those helpers share.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uniplugin.BaseCamera;
import io.dcloud.uniplugin.NativeCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These fields are static, so without this reset a path cached by one test would carry
        // over into the next.
        BaseCamera.fileSavePath = app.getCacheDir().getPath();
        BaseCamera.jpgSavePath = null;
        BaseCamera.mp4SavePath = null;
    }

    @Test
    public void fullPathIsCachedPerTypeUntilReset() throws Exception {
        // The camera is built only so that resetFullPath can be called. Its page callback ignores
        // every event, and its other two arguments are null.
        NativeCamera camera = new NativeCamera(new UniSDKInstance(app, (type, data) -> { }), null, null);
        // Type 1 gives the photo path and type 2 the video path, as the .jpg and .mp4 endings
        // checked here show.
        String jpg = BaseCamera.getFullPath(1);
        assertTrue(jpg, jpg.startsWith(BaseCamera.fileSavePath + File.separator + "jianli") && jpg.endsWith(".jpg"));
        // The sleeps let the clock move on, so a name rebuilt from the time would differ. An equal
        // result therefore shows that the cached path came back.
        Thread.sleep(2);
        assertEquals(jpg, BaseCamera.getFullPath(1));
        String mp4 = BaseCamera.getFullPath(2);
        assertTrue(mp4, mp4.endsWith(".mp4"));
        // Resetting the video path must leave the cached photo path untouched.
        camera.resetFullPath(2);
        assertEquals(jpg, BaseCamera.getFullPath(1));
        Thread.sleep(2);
        camera.resetFullPath(1);
        // After this reset and the sleep, both types give new names. The photo name changes
        // because of this reset, and the video name because it was reset above and not rebuilt
        // since.
        assertNotEquals(jpg, BaseCamera.getFullPath(1));
        assertNotEquals(mp4, BaseCamera.getFullPath(2));
    }

    @Test
    public void sandboxSaveWritesAJpegAtTheFullPath() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The returned path is expected to be the cached photo path, so getFullPath(1) afterwards
        // gives the same string.
        String path = FileUtil.saveSandBoxHighQuality(bitmap, 90);
        assertEquals(BaseCamera.getFullPath(1), path);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
        // JPEG is lossy, so the red channel is compared with a tolerance of 8 rather than exactly.
        assertEquals(255, Color.red(saved.getPixel(20, 15)), 8);

        // A null bitmap and a recycled one must both give null instead of a path or an exception.
        assertNull(FileUtil.saveSandBoxHighQuality(null, 90));
        bitmap.recycle();
        assertNull(FileUtil.saveSandBoxHighQuality(bitmap, 90));
    }

    @Test
    public void albumSaveInsertsAPictureIntoTheMediaStore() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The returned string must name an item in the external images collection.
        String uri = FileUtil.saveFileOnAndroidQHighQuality(app, null, "a.jpg", bitmap, false, 90);
        assertTrue(uri, uri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        // The shadow resolver records each insert, so the values the helper sent can be read back
        // from the first one.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("a.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void videoCopyLandsInTheMediaStoreWithTheFileBytes() throws Exception {
        File file = new File(app.getCacheDir(), "clip.mp4");
        // The bytes need not form a real video, because the check is only that copyFile moves them
        // unchanged.
        byte[] bytes = "not really a video".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        Uri uri = FileUtil.copyFile(app, file.getPath());
        assertTrue(String.valueOf(uri), String.valueOf(uri).startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The buffer is one byte longer than the data, so a stream holding extra bytes would
            // make read return more than bytes.length.
            byte[] read = new byte[bytes.length + 1];
            assertEquals(bytes.length, in.read(read));
            assertArrayEquals(bytes, Arrays.copyOf(read, bytes.length));
        }
    }

    @Test
    public void viewIsDrawnScaledToTheRequestedSize() {
        View view = new View(app);
        view.setBackgroundColor(Color.BLUE);
        // The view is laid out at 100 by 50 and drawn at 200 by 100, a scale of 2 each way. The
        // bottom-right pixel (199, 99) is blue only if the drawing fills the whole larger bitmap.
        view.layout(0, 0, 100, 50);
        Bitmap bitmap = ImageUtil.viewToBitmap(view, 200, 100);
        assertEquals(200, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        assertEquals(Color.BLUE, bitmap.getPixel(199, 99));

        // A null view gives a 1 by 1 bitmap rather than null.
        Bitmap empty = ImageUtil.viewToBitmap(null, 200, 100);
        assertEquals(1, empty.getWidth());
        assertEquals(1, empty.getHeight());
    }
}
