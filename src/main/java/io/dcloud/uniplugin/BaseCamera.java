/*
 * Provides a base for a camera component that a uni-app page hosts inside a FrameLayout, holding
 * the settings and shared state that concrete cameras use. Page properties arrive through the
 * annotated setters and are stored in fields, some of them static and so shared by every camera
 * instance, such as the save directory, cached output paths, rotation flag and direction. The
 * constructor resolves a Context, then picks the save directory and starts the orientation
 * listener. The listener turns sensor angles into a direction string and pushes changes to a page
 * callback. Results go back to the page as events through backData.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * @Description 抽象相机
 */
public abstract class BaseCamera extends UniComponent<FrameLayout> {

    private static final String TAG = "BaseCamera";

    /**
     * Created and enabled by ensureBaseRuntimeInitialized; it stays null if no Context was found
     * or if creating it failed.
     */
    protected MyOrientationEventListener orientationEventListener;
    /**
     * Holds only the most recent callback that the page registered, and the listener reads it on
     * each direction change.
     */
    protected UniJSCallback orientationCallback;
    //方向
    protected boolean isLandscape = false;
    /**
     * Static, so the last direction seen by any instance is what backData reports for every
     * instance.
     */
    public static String direction = "normal";
    public String lastDirection = "normal";

    //缓冲区
    protected Vector<byte[]> bufferArray;
    /**
     * Used as bits per pixel in the buffer size formula, which divides the product by 8.
     */
    protected int previewFormat;

    /**
     * Static and shared by all instances. Whichever instance last ran initFilePath or
     * getFullPath's fallback decides where every camera saves.
     */
    public static String fileSavePath;//文件保存路径
    protected String videoSavePath;//视频保存路径
    protected String imageSavePath;//图片保存路径
    public static String imgPreName = "jianli";//文件名前缀

    //配置参数
    protected int orientation = 0;
    protected boolean autoFocus = true;
    protected boolean isAutoPreview = true;
    protected boolean isPreviewing = false;
    protected boolean isShowLog = true;
    protected boolean isRecording = false;

    protected String imageFileName = "";
    protected String flashMode = "off";
    private boolean smartCompressionEnabled = true;
    protected int compressLevel = 0;//压缩级别
    protected boolean isSaveOriginalImage = false;//保存原图
    protected boolean isSave2Album = false;
    protected boolean isAbleLandscape = true;
    protected String imageFormat = ".jpg";
    public String quality = "low";
    public static boolean isAutoRotate = true;

    /**
     * Static, so the last defaultCamera value set by any instance applies to all of them.
     */
    protected static int cameraType;

    protected int frameCount = 0;
    /**
     * Index into bufferArray of the next buffer that getCacheBuffer() hands out.
     */
    protected int countCacheId = 0;
    protected int isNeedRecordModule = 1;

    protected Map<String, Object> mProjectData;
    protected List<Map<String, Object>> mTagData;
    protected List<Map<String, Object>> mImageData;
    protected Map<String, Object> mTableData;

    /**
     * Each step is wrapped in its own catch, so a missing Context or a failed setup is logged and
     * construction still completes.
     */
    public BaseCamera(UniSDKInstance instance, AbsVContainer container, AbsComponentData componentData) {
        super(instance, container, componentData);
        Context ctx = null;
        try {
            if (mUniSDKInstance != null) {
                ctx = mUniSDKInstance.getContext();
            }
        } catch (Throwable ignore) {
        }
        // If the inherited instance gave no Context, the constructor argument is tried as a second
        // source.
        if (ctx == null) {
            try {
                ctx = instance != null ? instance.getContext() : null;
            } catch (Throwable ignore) {
            }
        }
        try {
            ensureBaseRuntimeInitialized(ctx, "ctor");
        } catch (Throwable t) {
            UniLogUtils.e(TAG + " ctor init failed: " + Log.getStackTraceString(t));
        }
    }

    //----------缓冲区--------
    protected void initCacheBuffer() {
        // For example, a 1280x720 preview with previewFormat 12 gives 1280*720*12/8 = 1,382,400
        // bytes per buffer. Ten buffers are allocated.
        int cacheBufferLen = App.previewWidth * App.previewHeight * previewFormat / 8;
        // An existing non-empty pool is kept as it is, so its buffer size follows the preview size
        // that was current when the pool was first built.
        if (bufferArray == null || bufferArray.size() == 0) {
            bufferArray = new Vector<>();
            for (int i = 0; i < 10; i++) {
                bufferArray.add(new byte[cacheBufferLen]);
            }
        }
    }

    /**
     * Hands out the pooled buffers in round-robin order, so each buffer is reused after ten calls.
     */
    protected byte[] getCacheBuffer() {
        if (bufferArray == null || bufferArray.size() < 1) {
            initCacheBuffer();
        }
        byte[] buffer = bufferArray.get(countCacheId);
        // With 10 buffers the index runs 0, 1, …, 9 and then wraps to 0 on the next call.
        countCacheId = ++countCacheId >= bufferArray.size() ? 0 : countCacheId;
        return buffer;
    }

    /**
     * Returns slot 0 and does not move countCacheId, so the round-robin order of the other
     * overload is unaffected.
     */
    protected byte[] getCacheBuffer(int nextSize) {
        if (bufferArray == null || bufferArray.size() < 1) {
            initCacheBuffer();
        }
        return bufferArray.get(0);
    }

    /**
     * Clearing the slots and then the vector drops every reference to the byte arrays. The next
     * getCacheBuffer call builds a new pool.
     */
    protected void destroyCacheBuffer() {
        //优先动态释放缓存区图片内存
        if (null != bufferArray) {
            for (int i = 0; i < bufferArray.size(); i++) {
                bufferArray.set(i, null);
            }
            bufferArray.clear();
        }
        bufferArray = null;
    }

    /**
     * 保证在不依赖 onActivityCreate 的情况下也完成最小化初始化。
     * 1) 非相册模式下为 fileSavePath 赋予可用目录（优先外部缓存目录）。
     * 2) 初始化方向监听器（若尚未初始化）。
     */
    protected void ensureBaseRuntimeInitialized(Context ctx, String caller) {
        //目录初始化
        initFilePath(ctx);
        // initFilePath has just run, so this fallback only acts if fileSavePath is still null in
        // sandbox mode.
        if (!isSave2Album && fileSavePath == null && ctx != null) {
            try {
                File outerCache = ctx.getExternalCacheDir();
                fileSavePath = (outerCache != null) ? outerCache.getPath() : ctx.getCacheDir().getPath();
                UniLogUtils.e(TAG + " ensureBaseRuntimeInitialized set sandbox cache path: " + fileSavePath);
            } catch (Throwable e) {
                UniLogUtils.e(TAG + " ensureBaseRuntimeInitialized cache access failed; reason=" + caller + " err=" + Log.getStackTraceString(e));
            }
        }
        //初始化方向监听
        if (orientationEventListener == null && ctx != null) {
            // An application Context, when there is one, keeps the long-lived listener from
            // holding a reference to the page's Context.
            try {
                Context listenerCtx = (ctx.getApplicationContext() != null) ? ctx.getApplicationContext() : ctx;
                orientationEventListener = new MyOrientationEventListener(listenerCtx);
                orientationEventListener.enable();
            } catch (Throwable e) {
                UniLogUtils.e(TAG + " ensureBaseRuntimeInitialized orientation listener failed; reason=" + caller + " err=" + Log.getStackTraceString(e));
                // Reset to null so that a later call sees no listener and tries again.
                orientationEventListener = null;
            }
        }
    }

    /**
     * Convenience overload for property setters, which have no Context of their own.
     */
    protected void initFilePath() {
        Context ctx = null;
        try {
            if (mUniSDKInstance != null) {
                ctx = mUniSDKInstance.getContext();
            }
        } catch (Throwable ignore) {
        }
        initFilePath(ctx);
    }

    protected void initFilePath(Context ctx) {
        // Album mode always points at the public DCIM directory, whether or not a Context exists.
        if (isSave2Album) {
            // 保存到相册（DCIM）
            fileSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        } else {
            // 保存到沙盒目录（缓存目录）
            if (ctx == null) {
                // In this branch fileSavePath keeps whatever value it had before, which may have
                // been set by another instance.
                UniLogUtils.e(TAG + " initFilePath ctx=null; cannot get cache dir for sandbox mode, fileSavePath remains null");
            } else {
                // External cache is preferred, and the internal cache directory is used when
                // external storage gives null.
                File outerCache = ctx.getExternalCacheDir();
                fileSavePath = (outerCache != null) ? outerCache.getPath() : ctx.getCacheDir().getPath();
                UniLogUtils.e(TAG + " initFilePath: sandbox cache path=" + fileSavePath);
            }
        }
        // 相册模式兜底：fileSavePath 为空时使用 DCIM
        if (fileSavePath == null && isSave2Album) {
            // Runs only in album mode.
            fileSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
            UniLogUtils.e(TAG + " initFilePath fileSavePath was null; forced to DCIM for album mode");
        }
        UniLogUtils.e("媒体文件路径：" + fileSavePath + " isSave2Album=" + isSave2Album);
    }

    /**
     * Cached output paths shared by all instances. Once set, each one is reused until
     * resetFullPath clears it.
     */
    public static String mp4SavePath, jpgSavePath;

    /**
     * 根据文件类型获取文件路径
     */
    public static String getFullPath(int type) {
        // Type 1 and type 3 give ".jpg". Every other type, including 2, gives ".mp4".
        String extension;
        if (type == 1) {
            extension = ".jpg";
        } else if (type == 3) {
            extension = ".jpg";
        } else {
            extension = ".mp4";
        }
        // 前置条件保护：fileSavePath 必须已初始化，否则路径含 "null" 前缀
        if (type == 3) {
            // 类型3使用独立变量，不覆盖媒体路径缓存
            String logPath;
            // Type 3 paths have no prefix and are never cached, so each call returns a new
            // timestamped name.
            if (fileSavePath != null) {
                logPath = fileSavePath + File.separator + System.currentTimeMillis() + extension;
            } else {
                UniLogUtils.e("BaseCamera getFullPath(3) fileSavePath is null, using DCIM fallback");
                logPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()
                        + File.separator + System.currentTimeMillis() + extension;
            }
            return logPath;
        }
        if (fileSavePath == null) {
            UniLogUtils.e("BaseCamera getFullPath fileSavePath is null, using DCIM fallback");
            // This fallback overwrites the shared fileSavePath, so later calls also use DCIM.
            fileSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        }
        // For example, with the default prefix and time T this gives "<dir>/jianliT.jpg" for type
        // 1.
        String filePath = fileSavePath + File.separator + imgPreName + System.currentTimeMillis() + extension;
        // Only the first call fills the cache. Later calls return that same path even though
        // filePath has a newer timestamp.
        if (mp4SavePath == null && type == 2) {
            mp4SavePath = filePath;
        }
        if (jpgSavePath == null && type == 1) {
            jpgSavePath = filePath;
        }
        UniLogUtils.e("文件保存路径：" + mp4SavePath + "  ： " + jpgSavePath);
        // Types other than 1, 2 and 3 get mp4SavePath, which only a type-2 call fills, so they get
        // null until that call has happened.
        if (type == 1) {
            return jpgSavePath;
        } else {
            return mp4SavePath;
        }
    }

    /**
     * 重置路径
     */
    public void resetFullPath(int type) {
        // Clears the shared static cache so the next getFullPath of that type creates a new file
        // name. Other type values change nothing.
        if (type == 1) {
            jpgSavePath = null;
        } else if (type == 2) {
            mp4SavePath = null;
        }
    }

    //方向监听
    public class MyOrientationEventListener extends OrientationEventListener {
        private Context mContext;
        // 添加暂停状态和最后更新时间
        private volatile boolean isPaused = false;
        private long lastUpdateTime = 0;
        // 添加更新间隔限制，避免过于频繁的更新
        private static final long UPDATE_INTERVAL_MS = 200;

        public MyOrientationEventListener(Context context) {
            super(context);
            this.mContext = context;
        }

        /**
         * While paused, onOrientationChanged drops every sensor event without updating orientation
         * or direction.
         */
        public void pauseListener() {
            isPaused = true;
        }

        public void resumeListener() {
            isPaused = false;
            // With lastUpdateTime at 0, the 200 ms check passes for the first event after
            // resuming.
            lastUpdateTime = 0; // 重置时间，确保恢复后立即生效
        }

        @Override
        public void onOrientationChanged(int degrees) {
            // 如果监听器已暂停，直接返回不处理
            if (isPaused) {
                return;
            }

            // The sensor reports ORIENTATION_UNKNOWN when it cannot tell, for example when the
            // device lies flat. Such events are ignored.
            if (degrees == ORIENTATION_UNKNOWN) {
                return;
            }

            // 防抖：限制更新频率
            long currentTime = System.currentTimeMillis();
            // At most one event is processed in any 200 ms window. Events in between are dropped,
            // not queued.
            if (currentTime - lastUpdateTime < UPDATE_INTERVAL_MS) {
                return;
            }
            lastUpdateTime = currentTime;

            // orientation is updated on every event that passes the throttle, even when the
            // direction string stays the same.
            orientation = degrees;
            String newDirection;

            // Angles map to directions as follows: 270 gives "left", 90 gives "right", 180 gives
            // "reverse", and 10 or 350 gives "normal". Each range includes its lower bound and
            // excludes its upper bound.
            if (degrees >= 225 && degrees < 315) {
                // 左横屏
                newDirection = "left";
            } else if (degrees >= 45 && degrees < 135) {
                // 右横屏
                newDirection = "right";
            } else if (degrees >= 135 && degrees < 225) {
                // 反向竖屏
                newDirection = "reverse";
            } else {
                // 正常竖屏
                newDirection = "normal";
            }

            // 只有方向真正改变时才更新
            // Compared with this instance's last direction, as direction is shared by every camera.
            if (!newDirection.equals(lastDirection)) {
                // The shared direction is updated even when no callback is registered.
                direction = newDirection;
                // 确保回调有效
                if (null != orientationCallback && !direction.equals(lastDirection)) {
                    // lastDirection only advances when a callback exists. Without one, every later
                    // event that differs from the stale value writes direction again.
                    JSONObject data = new JSONObject();
                    data.put("orientation", direction);
                    lastDirection = direction;
                    // invokeAndKeepAlive keeps the callback usable, so the page keeps getting
                    // every later direction change.
                    orientationCallback.invokeAndKeepAlive(data);
                }
            }
        }
    }

    /**
     * 是否需要录制模块
     */
    @UniComponentProp(name = "isNeedRecordModule")
    public void isNeedRecordModule(int isNeedRecordModule) {
        this.isNeedRecordModule = isNeedRecordModule;
    }

    @UniComponentProp(name = "isAutoCompress")
    public void isAutoCompress(int isAutoCompress) {
        // Any value greater than 0 enables compression. Zero or a negative value disables it.
        this.smartCompressionEnabled = isAutoCompress > 0;
    }

    @UniComponentProp(name = "defaultCamera")
    public void defaultCamera(int type) {
        // Static, so setting this on one component changes the default camera for all of them.
        cameraType = type;
    }

    /**
     * 设置是否保存到相册
     *
     * @param isSave2Album 0不保存，1保存
     */
    @UniComponentProp(name = "isSave2Album")
    public void isSave2Album(String isSave2Album) {
        // Only "1" or "YES" count as true. Any other string, or null, means false.
        this.isSave2Album = "1".equals(isSave2Album) || "YES".equals(isSave2Album);
        // The save directory depends on this flag, so it is worked out again right away. Sandbox
        // mode needs the instance's Context for this.
        initFilePath();
        UniLogUtils.e("是否保存到相册:" + isSave2Album);
    }

    /**
     * 设置压缩级别
     *
     * @param level 压缩级别
     */
    @UniComponentProp(name = "compressLevel")
    public void compressLevel(int level) {
        this.compressLevel = level;
        UniLogUtils.e("照片压缩等级:" + level);
    }

    /**
     * 是否保存原图
     *
     * @param isSaveOriginalImage 1保存，0不保存
     */
    @UniComponentProp(name = "isSaveOriginalImage")
    public void isSaveOriginalImage(String isSaveOriginalImage) {
        this.isSaveOriginalImage = "1".equals(isSaveOriginalImage) || "YES".equals(isSaveOriginalImage);
        UniLogUtils.e("是否保存原图到相册:" + isSaveOriginalImage);
    }

    /**
     * 质量low、high
     */
    @UniComponentProp(name = "quality")
    public void quality(String quality) {
        // A null value falls back to "low". Any other string is stored without checking.
        if (quality == null) {
            quality = "low";
        }
        this.quality = quality;
        UniLogUtils.e("设置照片质量：" + quality);
    }

    /**
     * 是否跟随系统自动旋转
     *
     * @param isAutoRotate 1启用，0禁用
     */
    @UniComponentProp(name = "isAutoRotate")
    public void isAutoRotate(String isAutoRotate) {
        // Writes a static, so this setting applies to every camera instance.
        BaseCamera.isAutoRotate = "1".equals(isAutoRotate) || "YES".equals(isAutoRotate);
        UniLogUtils.e("是否自动旋转:" + isAutoRotate);
    }

    /**
     * 视频-比特率
     */
    @UniComponentProp(name = "bitRate")
    public void bitRate(int bit) {
        // Writes to a static field of App, shared by every component, and read when video is
        // encoded.
        App.bitRate = bit;
    }

    /**
     * 视频-帧率
     */
    @UniComponentProp(name = "frameRate")
    public void frameRate(int frame) {
        App.FRAME_RATE = frame;
    }

    /**
     * 视频-关键帧间隔
     */
    @UniComponentProp(name = "iframeInterval")
    public void iframeInterval(int val) {
        App.IFRAME_INTERVAL = val;
    }

    /**
     * 是否可支持横屏拍照
     */
    @UniComponentProp(name = "isAbleLandscape")
    public void isAbleLandscape(String isAbleLandscape) {
        // Only "1" or "YES" enable it. Any other value, including null, disables it.
        this.isAbleLandscape = "1".equals(isAbleLandscape) || "YES".equals(isAbleLandscape);
        UniLogUtils.e("是否可支持横屏拍照:" + isAbleLandscape);
    }

    /**
     * @param call    回调事件名
     * @param code
     * @param message 消息内容
     */
    public void backData(String call, int code, String message) {
        // Every event carries the same detail payload: the given code and message plus the current
        // paths, settings, direction and time.
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> detail = new HashMap<>();
        detail.put("code", code);
        detail.put("message", message);
        detail.put("direction", direction);
        detail.put("videoPath", videoSavePath);
        detail.put("imagePath", imageSavePath);
        detail.put("isSave2Album", isSave2Album);
        detail.put("compressLevel", this.compressLevel);
        detail.put("quality", this.quality);
        detail.put("timestamp", System.currentTimeMillis());
        detail.put("flashMode", flashMode);
        detail.put("describe", "某公司-原生相机插件增强版V5.0\nhttps://vendor.example\nhttps://api-vendor.example");
        map.put("detail", detail);
        // The four known callback names also fire a kebab-case event. For example,
        // "onTakePhotoSuccess" fires "on-take-photo-success" and then "onTakePhotoSuccess".
        if ("onReceiveInfo".equals(call)) {
            this.fireEvent("on-receive-info", map);
        } else if ("onTakePhotoSuccess".equals(call)) {
            this.fireEvent("on-take-photo-success", map);
        } else if ("onRecordSuccess".equals(call)) {
            this.fireEvent("on-record-success", map);
        } else if ("onClick".equals(call)) {
            this.fireEvent("on-click", map);
        }
        // Runs for every name, so the four known names fire two events and any other name fires
        // one.
        this.fireEvent(call, map);
    }

    //自动预览
    @UniComponentProp(name = "autoPreview")
    public void setAutoPreview(boolean autoPreview) {
        // Only stored here. Subclasses decide when to read it.
        this.isAutoPreview = autoPreview;
    }

    //聚焦
    @UniComponentProp(name = "autoFocus")
    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    @UniJSMethod
    public void addOrientationListener(UniJSCallback callback) {
        // A later registration replaces the earlier callback. Only one listener is kept.
        this.orientationCallback = callback;
    }

    /**
     * Click handler for a watermark view. type and id are fixed when it is built and reported back
     * on each click.
     */
    protected class WaterMarkClickEvent implements View.OnClickListener {
        int type = 0;
        int id = 0;

        public WaterMarkClickEvent(int type, int id) {
            this.type = type;
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // Neither name is among the four mapped names in backData, so each click fires exactly
            // two events. The code is the type and the message is the id as a string.
            backData("onClickCallBack", type, "" + id);
            backData("on-click-call-back", type, "" + id);
            UniLogUtils.e("点击了水印：" + type + " " + id);
        }
    }

}
