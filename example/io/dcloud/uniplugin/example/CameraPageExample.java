/*
 * Each step here depends on the one before it. The device lists must exist before the component
 * opens camera 0, and layout must run before the surface callback so that sizes come from a
 * measured view. The preview must be running before takePhoto, which otherwise only reports an
 * error. Results come back through shared statics (App's sizes, WaterMarkUtil.baseView), through
 * the printed page events and through files in the activity's external cache, because the
 * component's page methods return nothing.
 */
package io.dcloud.uniplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.uniplugin.App;
import io.dcloud.uniplugin.NativeCamera;
import io.dcloud.uniplugin.camera.R;
import io.dcloud.uniplugin.stubs.ShadowDeviceCamera;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.view.watermark.WaterMarkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Plays the uni-app host and a page for the camera component: creates it on an Activity, sets its
 * attributes, starts the preview, turns the device, shows each watermark kind, taps it and takes
 * photos, printing what the page receives. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CameraPageExample {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it can hold a content
        // view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device: an accelerometer, and a camera with a phone's sizes.
        SensorManager sensorManager = activity.getSystemService(SensorManager.class);
        // Orientation readings later reach the component as events from this sensor, which
        // Robolectric's SensorManager lacks until it is added.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // The device is opened only to store its size lists and is released again, so that
        // startPreview can open camera 0 itself and choose from these lists.
        Camera device = Camera.open(0);
        Camera.Parameters deviceParameters = device.getParameters();
        // The sizes are given as comma-separated WxH lists under the Camera.Parameters keys. The
        // preview size is chosen from the first list by the view's size, and the picture size from
        // the second by quality.
        deviceParameters.set("preview-size-values", "1920x1080,1280x720,640x480");
        deviceParameters.set("picture-size-values", "4000x3000,3264x2448,1920x1080,1600x1200,1280x960,640x480");
        device.setParameters(deviceParameters);
        device.release();

        // The host: the instance with the page, the component, its attributes and its view.
        UniSDKInstance instance = new UniSDKInstance(activity,
                (type, data) -> System.out.println("page event " + type + ": " + JSON.toJSONString(data)));
        NativeCamera camera = new NativeCamera(instance, new AbsVContainer(), new AbsComponentData());
        // Attributes are set before createView, in the order the host uses. compressLevel 10
        // becomes JPEG quality 100 - 10 = 90 in savePhoto, and isSave2Album "0" sends photos to
        // the sandbox cache that is listed at the end.
        camera.updateProperty("quality", "low");
        camera.updateProperty("defaultCamera", 0);
        camera.updateProperty("isSave2Album", "0");
        camera.updateProperty("compressLevel", 10);
        camera.updateProperty("isAutoRotate", "1");
        FrameLayout hostView = camera.createView();
        activity.setContentView(hostView);
        // Running the main looper lets the layout pass give the SurfaceView its size, which
        // startPreview reads to pick the preview size.
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView preview = hostView.findViewById(R.id.mPreviewView);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric never creates a real surface, so the callbacks of its fake holder are called
        // by hand; the component's own callback opens the camera here when auto preview is on.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The sizes chosen in startPreview are exposed only through App's static fields.
        System.out.println("view " + preview.getWidth() + "x" + preview.getHeight()
                + ", preview size " + App.previewWidth + "x" + App.previewHeight
                + ", picture size " + App.saveWidth + "x" + App.saveHeight);

        // The page's script: orientation, then each watermark kind with a tap, then photos.
        camera.addOrientationListener(data -> System.out.println("orientation callback: " + data));
        // These are gravity along +x, -x, -y and +y. By the orientation test they report left,
        // right, reverse and normal in turn, each only because it differs from the reading before.
        float[][] turns = {{9.8f, 0, 0}, {-9.8f, 0, 0}, {0, -9.8f, 0}, {0, 9.8f, 0}};
        for (float[] gravity : turns) {
            // The pause puts wall-clock time between readings, as the orientation test also does;
            // idling afterwards runs whatever the listener posted to the main thread.
            Thread.sleep(350);
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
            shadowOf(Looper.getMainLooper()).idle();
        }

        // A 48x48 square is filled with one blue and encoded as PNG, then as a base64 data URI.
        // NO_WRAP keeps the Base64 output on one line so it fits inside the single-quoted JSON
        // values below.
        Bitmap logo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.rgb(0, 120, 215));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        String logoUri = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // fastjson's parser accepts these unquoted keys and single quotes. The ids run from 11 to
        // 16, and setWaterMark numbers the types 1 to 6 in this same order, so a tap on the table
        // watermark reports code 2 with message 12.
        String[] waterMarks = {
                "{type:'project',id:11,title:'城南道路改造工程',titleBackground:'#1E88E5',background:'#FFFFFF',width:260,"
                        + "icon:{base64:'" + logoUri + "',width:20,position:'left'},"
                        + "content:[{key:'施工单位',value:'第一工程队'},{key:'负责人',value:'张工'},{key:'',value:'质量检查',align:'center'}]}",
                "{type:'table',id:12,width:260,tableHead:['项目','数量','状态'],tableData:[['钢筋','12','合格'],['水泥','30','待检']],"
                        + "tableCellColor:'#333333',positionVertical:'top'}",
                "{type:'tag',id:13,text:'<b>已验收</b>',bgColor:'#E00300',textColor:'#FFFFFF',x:20,y:40,fontSize:20}",
                "{type:'image',id:14,base64:'" + logoUri + "',width:60,height:60,corner:10,cornerLeftTop:1,cornerRightBottom:1}",
                "{type:'onSite',id:15,title:'现场拍照',content:[{key:'地点：',value:'3号楼'},{key:'备注：',value:''}]}",
                "{type:'digitalClock',id:16,showSeconds:1,content:[{key:'天气：',value:'晴'}]}"};
        for (String options : waterMarks) {
            camera.setWaterMark(JSON.parseObject(options));
            // Idling lets the new watermark be laid out, so the printed width and height are
            // measured ones.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("shown " + WaterMarkUtil.baseView.getClass().getSimpleName()
                    + " " + WaterMarkUtil.baseView.getWidth() + "x" + WaterMarkUtil.baseView.getHeight() + ", tap:");
            // The click listener set by setWaterMark sends the kind and id to the page. The test
            // shows each tap arriving under two event names, so two lines print per tap.
            WaterMarkUtil.baseView.performClick();
        }

        // Each takePhoto hands its picture to savePhoto through the camera callback. The short
        // pause keeps the two saves apart in time, as the test does before checking that the two
        // paths differ.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(5);
            camera.takePhoto();
        }
        // With isSave2Album "0" the photos land in the activity's external cache, so listing that
        // folder finds them. inJustDecodeBounds reads only the size and MIME type, without
        // decoding the pixels.
        for (File photo : new File(activity.getExternalCacheDir().getPath()).listFiles()) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photo.getPath(), bounds);
            System.out.println("photo " + photo + ": " + photo.length() + " bytes, "
                    + bounds.outWidth + "x" + bounds.outHeight + " " + bounds.outMimeType);
        }

        // The path is relative, so the PNG lands under target in the working directory.
        File screen = new File("target/example.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            // Drawing the host view captures the watermark layer as it is laid out over the
            // preview.
            ImageUtil.viewToBitmap(hostView, hostView.getWidth(), hostView.getHeight())
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("host view drawn to " + screen.getAbsolutePath());
        // This releases the camera, disables orientation and removes the watermark, as the host
        // does when the page goes away.
        camera.onActivityDestroy();
    }
}
