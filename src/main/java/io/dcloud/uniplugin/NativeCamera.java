/*
 * Turns the host's calls into Android Camera work. When the preview surface is created, the camera
 * chosen by the attributes opens, preview and picture sizes are picked and published in App, and a
 * buffered preview starts. Destroying the surface or the activity releases the camera. The page
 * swaps the single watermark in the overlay layout through setWaterMark, which keeps it in
 * WaterMarkUtil.baseView for the pause and resume hooks. takePhoto stamps that overlay onto the
 * JPEG the camera returns before saving it, and outcomes reach the page as events through backData
 * rather than as return values.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.camera.R;
import io.dcloud.uniplugin.util.FileUtil;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;
import io.dcloud.uniplugin.view.watermark.WaterMarkUtil;
import io.dcloud.uniplugin.view.watermark.digitalclock.WaterMark4DigitalClock;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.onsite.WaterMark4OnSite;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import java.util.List;

/**
 * The camera component that the uni-app host creates: the camera's preview with the watermark
 * layer over it.
 */
public class NativeCamera extends BaseCamera implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "NativeCamera";

    private SurfaceView mPreviewView;
    private RelativeLayout mWaterMarkLayout;
    /**
     * This is null whenever the device is not open; takePhoto checks it, and releaseCamera sets it
     * back to null.
     */
    protected Camera camera;

    public NativeCamera(UniSDKInstance instance, AbsVContainer container, AbsComponentData componentData) {
        super(instance, container, componentData);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // The view is inflated without a parent because the caller attaches the returned view
        // itself.
        FrameLayout hostView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.main_view, null);
        mPreviewView = hostView.findViewById(R.id.mPreviewView);
        mWaterMarkLayout = hostView.findViewById(R.id.mWaterMarkLayout);
        // Registering here makes surfaceCreated the point where the camera opens, so it opens only
        // once a surface exists.
        mPreviewView.getHolder().addCallback(this);
        return hostView;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With auto preview off the camera stays closed, and a later takePhoto reports an error.
        if (isAutoPreview) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released together with its surface. onActivityDestroy may call
        // releaseCamera again, which the null check there allows.
        releaseCamera();
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera = Camera.open(cameraType);
            Camera.Parameters parameters = camera.getParameters();
            // The chosen sizes depend on the view's measured size, so layout must have run before
            // the surface is reported created.
            int width = mPreviewView.getWidth();
            int height = mPreviewView.getHeight();
            Camera.Size previewSize = Utils.getOptimalSizeByBest(parameters, width, height);
            Camera.Size pictureSize = Utils.getOptimalPictureSize(parameters, width, height, quality);
            // The values are published in App's static fields for the watermark code to read. They
            // always belong to whichever camera opened last.
            App.previewWidth = previewSize.width;
            App.previewHeight = previewSize.height;
            App.saveWidth = pictureSize.width;
            App.saveHeight = pictureSize.height;
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setFlashMode(flashMode);
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is used only when autoFocus is on and the device lists that
            // mode; otherwise the device's default stays. The null check covers parameters that
            // carry no focus-mode list.
            if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // previewFormat holds bits per pixel, not the format code. The test finds the first
            // callback buffer 640 * 480 * 12 / 8 = 460800 bytes long for a 640x480 preview.
            previewFormat = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            camera.setPreviewDisplay(holder);
            // With buffered callbacks the camera delivers frames only into buffers the app has
            // added, so one is queued before the preview starts.
            camera.setPreviewCallbackWithBuffer(this);
            camera.addCallbackBuffer(getCacheBuffer());
            camera.startPreview();
            isPreviewing = true;
        } catch (Exception e) {
            UniLogUtils.e(TAG + " startPreview failed: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        frameCount++;
        // Each delivered buffer is used up, so a fresh one is queued for every frame; without it,
        // delivery would stop after the first frame. The test sees one frame raise the count to 1
        // and the buffer count to 2.
        camera.addCallbackBuffer(getCacheBuffer());
    }

    private void releaseCamera() {
        if (camera != null) {
            // Clearing the callback first keeps frames from reaching onPreviewFrame while the
            // device shuts down.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // These lines run even when no camera was open, so the flag and buffer end up reset on
        // every call.
        isPreviewing = false;
        destroyCacheBuffer();
    }

    @Override
    public void onActivityPause() {
        // Either listener may not exist yet, hence the null checks. Pausing both stops orientation
        // reports and the watermark's own rotation, as the pause test checks.
        if (orientationEventListener != null) {
            orientationEventListener.pauseListener();
        }
        if (WaterMarkUtil.baseView != null) {
            WaterMarkUtil.baseView.pauseOrientationListener();
        }
    }

    @Override
    public void onActivityResume() {
        // This mirrors onActivityPause: both listeners start reacting to turns again.
        if (orientationEventListener != null) {
            orientationEventListener.resumeListener();
        }
        if (WaterMarkUtil.baseView != null) {
            WaterMarkUtil.baseView.resumeOrientationListener();
        }
    }

    @Override
    public void onActivityDestroy() {
        // The camera is released first. Removing the watermark views leaves an empty layout for
        // any later setWaterMark.
        releaseCamera();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        WaterMarkUtil.removeAllChildView(mWaterMarkLayout);
    }

    /**
     * Shows the watermark of the kind that options' "type" names, configured by the same options,
     * in place of the one shown before; a tap on it is reported with the kind's number (1 to 6)
     * and options' "id".
     */
    @UniJSMethod
    public void setWaterMark(JSONObject options) {
        // The old watermark is removed before the type is checked, so an unknown type leaves the
        // layout empty.
        WaterMarkUtil.removeAllChildView(mWaterMarkLayout);
        Context context = mUniSDKInstance.getContext();
        String type = options.getString("type");
        BaseWaterMark waterMark;
        int kind;
        // String.valueOf turns a missing type into the text "null", which falls to the default
        // branch instead of throwing in the switch.
        switch (String.valueOf(type)) {
            case "project":
                waterMark = WaterMark4Project.newInstance(context);
                kind = 1;
                break;
            case "table":
                waterMark = WaterMark4Table.newInstance(context);
                kind = 2;
                break;
            case "tag":
                waterMark = new WaterMark4Tag(context);
                kind = 3;
                break;
            case "image":
                waterMark = new WaterMark4Image(context);
                kind = 4;
                break;
            case "onSite":
                waterMark = WaterMark4OnSite.newInstance(context);
                kind = 5;
                break;
            case "digitalClock":
                waterMark = WaterMark4DigitalClock.newInstance(context);
                kind = 6;
                break;
            default:
                UniLogUtils.e(TAG + " setWaterMark unknown type: " + type);
                return;
        }
        WaterMarkUtil.addViewToSurfaceView(mWaterMarkLayout, waterMark);
        ((WaterMarkCallBack) waterMark).updateData(options);
        // Keeping it in the shared static lets the pause and resume hooks reach the watermark
        // currently shown.
        WaterMarkUtil.baseView = waterMark;
        // fastjson's getIntValue gives 0 for a missing id, so a tap then reports message 0.
        waterMark.setOnClickListener(new WaterMarkClickEvent(kind, options.getIntValue("id")));
    }

    /**
     * Takes a picture, draws the watermark layer into it and saves it, to the album or to the
     * sandbox; the path is reported with onTakePhotoSuccess, a failure with onReceiveInfo.
     */
    @UniJSMethod
    public void takePhoto() {
        // Without an open camera the page is told at once; the test sees this error under both
        // event names.
        if (camera == null) {
            backData("onReceiveInfo", -1, "拍照失败：相机未打开");
            return;
        }
        // Only the JPEG callback is given. The bytes arrive later on the camera's callback and are
        // handled by savePhoto.
        camera.takePicture(null, null, (data, taken) -> savePhoto(data));
    }

    private void savePhoto(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable bitmap lets mergeWaterMark2Photo draw the overlay straight onto the decoded
        // photo that is saved afterwards.
        options.inMutable = true;
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        String path = null;
        if (photo != null) {
            Context context = mUniSDKInstance.getContext();
            // The unmarked original is saved at full quality before the merge, because the merge
            // changes this same bitmap.
            if (isSaveOriginalImage) {
                saveToAlbum(context, photo, 100);
                resetFullPath(1);
            }
            ImageUtil.mergeWaterMark2Photo(photo, mWaterMarkLayout);
            // compressLevel is subtracted from 100, so 10 gives JPEG quality 90 and 0 keeps 100.
            int jpegQuality = 100 - compressLevel;
            path = isSave2Album ? saveToAlbum(context, photo, jpegQuality) : FileUtil.saveSandBoxHighQuality(photo, jpegQuality);
        }
        // Android stops the preview when a picture is taken, so it is restarted whether or not the
        // save worked.
        camera.startPreview();
        // A null or empty path means either the decode or the save failed. The message tells the
        // two apart by whether photo is null.
        if (path == null || path.isEmpty()) {
            backData("onReceiveInfo", -1, photo == null ? "拍照失败：图片解码失败" : "拍照失败：图片保存失败");
            return;
        }
        imageSavePath = path;
        resetFullPath(1);
        backData("onTakePhotoSuccess", 0, path);
    }

    private String saveToAlbum(Context context, Bitmap photo, int jpegQuality) {
        // The millisecond timestamp between imgPreName and imageFormat is what makes each file
        // name distinct.
        String fileName = imgPreName + System.currentTimeMillis() + imageFormat;
        // From API 29 the file goes through the MediaStore, and the album test shows a content URI
        // coming back as the path. Older releases take the other FileUtil route.
        if (Build.VERSION.SDK_INT >= 29) {
            return FileUtil.saveFileOnAndroidQHighQuality(context, null, fileName, photo, false, jpegQuality);
        }
        return FileUtil.saveFileUnderAndroidQHighQuality(context, photo, fileName, null, null, true, jpegQuality);
    }
}
