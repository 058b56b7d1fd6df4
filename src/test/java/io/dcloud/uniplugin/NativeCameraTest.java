/*
 * Checks NativeCamera under Robolectric, with device cameras 0 and 1 given the same size and focus
 * lists before each test. The start helper repeats the host's order (construct, attributes, view,
 * layout, surface created, orientation listener). It records each page event as "type code
 * message", so tests assert on that list or on the orientation reports. Other results are read
 * through the component's fields, the camera and content resolver shadows, the shared statics in
 * App, BaseCamera and WaterMarkUtil, and the files written. tearDown destroys the component after
 * each test so the device is released.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.uniplugin.camera.R;
import io.dcloud.uniplugin.stubs.ShadowDeviceCamera;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkUtil;
import io.dcloud.uniplugin.view.watermark.digitalclock.WaterMark4DigitalClock;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.onsite.WaterMark4OnSite;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The component as the host drives it: constructed, given its attributes and its view, the
 * preview surface reported created, then called by the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class NativeCameraTest {
    /**
     * This PNG data URI is the base64 value given to the image kind in the tests that need one.
     */
    private static final String IMAGE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    private Activity activity;
    private Sensor accelerometer;
    private NativeCamera camera;
    private FrameLayout hostView;
    /**
     * Each page event is stored as "type code message", in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each entry is the data passed to the orientation callback, one per reported change.
     */
    private final List<Object> orientations = new ArrayList<>();

    @Before
    public void setUp() {
        // Static state is reset so that one test's orientation or save path cannot carry into the
        // next.
        BaseCamera.direction = "normal";
        BaseCamera.jpgSavePath = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(accelerometer);
        // Both device ids get the lists because one test opens camera 1. continuous-picture is
        // listed so the focus check in startPreview can choose it.
        for (int id = 0; id < 2; id++) {
            Camera device = Camera.open(id);
            Camera.Parameters parameters = device.getParameters();
            parameters.set("preview-size-values", "1920x1080,1280x720,640x480");
            parameters.set("picture-size-values", "4000x3000,3840x2160,1920x1080,1600x1200,640x480");
            parameters.set("focus-mode-values", "auto,continuous-picture");
            device.setParameters(parameters);
            device.release();
        }
    }

    @After
    public void tearDown() {
        // This releases the camera and listeners. A test that has already destroyed the component
        // sets camera to null to skip this step.
        if (camera != null) {
            camera.onActivityDestroy();
        }
    }

    /**
     * props are key, value pairs, set in order before the view exists, as the host does.
     */
    private void start(Object... props) throws Exception {
        UniSDKInstance instance = new UniSDKInstance(activity, (type, data) -> {
            // Every event here carries a detail map with a code and a message; for a tap those are
            // the kind and the id.
            Map<?, ?> detail = (Map<?, ?>) data.get("detail");
            events.add(type + " " + detail.get("code") + " " + detail.get("message"));
        });
        camera = new NativeCamera(instance, new AbsVContainer(), new AbsComponentData());
        for (int i = 0; i < props.length; i += 2) {
            camera.updateProperty((String) props[i], props[i + 1]);
        }
        hostView = camera.createView();
        activity.setContentView(hostView);
        // The layout pass gives the SurfaceView its size before the surface is reported created.
        idle();
        SurfaceView preview = hostView.findViewById(R.id.mPreviewView);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The listener is added after the preview starts, so the orientations list only holds
        // changes caused by turn calls.
        camera.addOrientationListener(orientations::add);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gravity mostly along x means the device lies on a side, and along y that it is upright or
     * upside down. Idling then runs whatever the listener posted.
     */
    private void turn(float x, float y) {
        shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, 0}).build());
        idle();
    }

    private RelativeLayout waterMarkLayout() {
        return hostView.findViewById(R.id.mWaterMarkLayout);
    }

    /**
     * This fails with the last event as its message unless that event is a success with code 0;
     * otherwise the rest of the text is the path.
     */
    private String photoPath() {
        String last = events.get(events.size() - 1);
        assertTrue(last, last.startsWith("onTakePhotoSuccess 0 "));
        return last.substring("onTakePhotoSuccess 0 ".length());
    }

    @Test
    public void previewOpensTheChosenCameraWithSizesByQuality() throws Exception {
        start("defaultCamera", 1, "quality", "high");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(4000, App.saveWidth);
        assertEquals(3000, App.saveHeight);
        assertEquals(640, App.previewWidth);
        assertEquals(480, App.previewHeight);
        Camera.Parameters parameters = camera.camera.getParameters();
        assertEquals(4000, parameters.getPictureSize().width);
        assertEquals(640, parameters.getPreviewSize().width);
        // Flash stays off when the page sets no flash mode.
        assertEquals("off", parameters.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());

        ShadowCamera device = Shadow.extract(camera.camera);
        assertTrue(device.isPreviewing());
        assertEquals(640 * 480 * 12 / 8, device.getAddedCallbackBuffers().get(0).length);
        device.invokePreviewCallback(device.getAddedCallbackBuffers().get(0));
        assertEquals(1, camera.frameCount);
        assertEquals(2, device.getAddedCallbackBuffers().size());

        camera.onActivityDestroy();
        start("defaultCamera", 0, "quality", "low");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1600, App.saveWidth);
    }

    @Test
    public void orientationIsReportedOnlyOnChange() throws Exception {
        start();
        // 270 and 280 degrees are both "left".
        float[][] turns = {{9.8f, 0}, {9.65f, 1.7f}, {-9.8f, 0}, {0, -9.8f}, {0, 9.8f}};
        // Five readings give four reports. The second reading repeats left, and since the starting
        // orientation is normal, the final +y reading counts as a change only because it follows
        // reverse.
        for (float[] gravity : turns) {
            Thread.sleep(210);
            turn(gravity[0], gravity[1]);
        }
        assertEquals("[{\"orientation\":\"left\"}, {\"orientation\":\"right\"}, {\"orientation\":\"reverse\"}, {\"orientation\":\"normal\"}]",
                orientations.toString());
    }

    @Test
    public void isSave2AlbumSwitchesBetweenDcimAndTheSandboxCache() throws Exception {
        start("isSave2Album", "1");
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), BaseCamera.fileSavePath);
        camera.updateProperty("isSave2Album", "0");
        assertEquals(activity.getExternalCacheDir().getPath(), BaseCamera.fileSavePath);
    }

    @Test
    public void pauseStopsOrientationAndResumeRestoresIt() throws Exception {
        start();
        camera.setWaterMark(JSON.parseObject("{type:'onSite',title:'x'}"));
        idle();
        camera.onActivityPause();
        turn(9.8f, 0);
        assertTrue(orientations.isEmpty());
        assertEquals(0f, WaterMarkUtil.baseView.getRotation(), 0);

        camera.onActivityResume();
        turn(-9.8f, 0);
        assertEquals("[{\"orientation\":\"right\"}]", orientations.toString());
        assertEquals(270f, WaterMarkUtil.baseView.getRotation(), 0);
    }

    @Test
    public void destroyReleasesTheCameraAndRemovesTheWaterMark() throws Exception {
        start();
        camera.setWaterMark(JSON.parseObject("{type:'tag',text:'x'}"));
        ShadowCamera device = Shadow.extract(camera.camera);
        camera.onActivityDestroy();
        assertTrue(device.isReleased());
        assertNull(camera.camera);
        assertFalse(camera.isPreviewing);
        assertNull(camera.bufferArray);
        assertEquals(0, waterMarkLayout().getChildCount());
        turn(9.8f, 0);
        assertTrue(orientations.isEmpty());
        camera = null;
    }

    @Test
    public void aRecreatedScreenGetsAPanelOfItsOwn() throws Exception {
        start();
        camera.setWaterMark(JSON.parseObject("{type:'project',content:[]}"));
        camera.onActivityDestroy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        start();
        camera.setWaterMark(JSON.parseObject("{type:'project',content:[]}"));
        assertSame(activity, WaterMarkUtil.baseView.getContext());
    }

    @Test
    public void setWaterMarkShowsEachKindInPlaceOfThePrevious() throws Exception {
        start();
        String[] options = {
                "{type:'project',title:'t',content:[{key:'k',value:'v'}]}",
                "{type:'table',tableHead:['a'],tableData:[['b']]}",
                "{type:'tag',text:'x'}",
                "{type:'image',base64:'" + IMAGE + "'}",
                "{type:'onSite',title:'x'}",
                "{type:'digitalClock',showSeconds:1}"};
        List<Class<?>> kinds = Arrays.asList(WaterMark4Project.class, WaterMark4Table.class, WaterMark4Tag.class,
                WaterMark4Image.class, WaterMark4OnSite.class, WaterMark4DigitalClock.class);
        for (int i = 0; i < options.length; i++) {
            camera.setWaterMark(JSON.parseObject(options[i]));
            idle();
            assertEquals(1, waterMarkLayout().getChildCount());
            BaseWaterMark shown = (BaseWaterMark) waterMarkLayout().getChildAt(0);
            assertEquals(kinds.get(i), shown.getClass());
            assertSame(shown, WaterMarkUtil.baseView);
            assertTrue(shown.getWidth() > 0);
        }
        camera.setWaterMark(JSON.parseObject("{type:'circle'}"));
        assertEquals(0, waterMarkLayout().getChildCount());
    }

    @Test
    public void tapReportsTheKindAsCodeAndTheIdAsMessage() throws Exception {
        start();
        camera.setWaterMark(JSON.parseObject("{type:'image',id:7,base64:'" + IMAGE + "'}"));
        WaterMarkUtil.baseView.performClick();
        assertEquals(Arrays.asList("onClickCallBack 4 7", "on-click-call-back 4 7"), events);
    }

    @Test
    public void photoIsSavedToTheSandboxWithTheWaterMarkDrawnIn() throws Exception {
        start("quality", "low", "isSave2Album", "0");
        camera.setWaterMark(JSON.parseObject("{type:'tag',text:'TAG',bgColor:'#FF0000',alpha:0,fontSize:30}"));
        idle();
        camera.takePhoto();
        String first = photoPath();
        assertTrue(first, first.startsWith(activity.getExternalCacheDir().getPath()));
        assertTrue(events.contains("on-take-photo-success 0 " + first));
        Bitmap photo = BitmapFactory.decodeFile(first);
        assertEquals(1600, photo.getWidth());
        assertEquals(1200, photo.getHeight());
        int mark = photo.getPixel(10, 10);
        assertTrue(Integer.toHexString(mark), Color.red(mark) > 200 && Color.green(mark) < 60);
        int plain = photo.getPixel(1500, 1100);
        assertEquals(Color.GRAY & 0xff, Color.green(plain), 8);

        Thread.sleep(2);
        camera.takePhoto();
        String second = photoPath();
        assertNotEquals(first, second);
        assertTrue(new File(first).exists() && new File(second).exists());
    }

    @Test
    public void isSave2AlbumSavesThePhotoToThePictures() throws Exception {
        start("isSave2Album", "1");
        camera.takePhoto();
        assertTrue(photoPath().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void isSaveOriginalImageSavesThePictureAsTakenToo() throws Exception {
        start("isSave2Album", "0", "isSaveOriginalImage", "1");
        camera.takePhoto();
        assertTrue(new File(photoPath()).exists());
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void photoWithoutAnOpenCameraIsReportedAsAnError() throws Exception {
        start("autoPreview", false);
        camera.takePhoto();
        assertEquals(Arrays.asList("on-receive-info -1 拍照失败：相机未打开", "onReceiveInfo -1 拍照失败：相机未打开"), events);
    }
}
