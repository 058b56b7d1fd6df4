/*
 * Base RelativeLayout for watermark overlays that turns device tilt into a rotated, re-anchored
 * panel. The constructor reads the screen density and starts an orientation listener. Each
 * accepted reading maps the angle to one of four quarter-turn buckets, writes positionHorizontal
 * and positionVertical, calls the subclass's updateLayout to re-anchor the view, then rotates and
 * shifts the view from getWaterMarkPanelView. Subclasses share isInRotationMode and the two
 * position strings, and read them when applying their own configuration. Only destroyWaterMark
 * stops the sensor; pause and resume just mute it.
 */
package io.dcloud.uniplugin.view.watermark;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.BaseCamera;

public abstract class BaseWaterMark extends RelativeLayout {

    /**
     * Pixels per dp for subclasses to scale sizes; it stays 1 when the context is not an Activity,
     * because the cast then throws and the catch swallows it.
     */
    protected float density = 1f;

    /**
     * Set by the first handled orientation change and cleared only by destroyWaterMark; while
     * true, subclasses keep the sensor-chosen corner instead of the configured one.
     */
    protected boolean isInRotationMode = false; // 是否处于旋转模式

    protected String positionHorizontal; // 水平位置
    protected String positionVertical; // 垂直位置

    private MyOrientationEventListener orientationListener;

    public BaseWaterMark(Context context) {
        super(context);

        try {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.density;
        }catch (Exception e){}

        // The field is still null during construction, so every instance starts listening at once.
        if(orientationListener==null){
            orientationListener = new MyOrientationEventListener(context);
            orientationListener.enable();
        }
    }

    // 获取需要随方向旋转的最外层View
    protected abstract View getWaterMarkPanelView();

    protected abstract boolean isMoveWhenRotate();

    protected abstract void updateLayout();
    
    /**
     * Dropping the listener turns later pause and resume calls into no-ops; clearing the flag lets
     * the next configuration update choose positions again.
     */
    public void destroyWaterMark(){
        if(orientationListener!=null){
            orientationListener.disable();
            orientationListener = null;
        }
        // 清除旋转标志
        isInRotationMode = false;
    }

    /**
     * 暂停方向监听器
     */
    public void pauseOrientationListener() {
        if (orientationListener != null) {
            orientationListener.pauseListener();
        }
    }

    /**
     * 重新启动方向监听器
     */
    public void resumeOrientationListener() {
        if (orientationListener != null) {
            orientationListener.resumeListener();
        }
    }

    /**
     * Clears the six alignment rules that the positions map to, so the rules added next replace
     * those of an earlier update.
     */
    protected static void removeAlignmentRules(RelativeLayout.LayoutParams params) {
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.CENTER_VERTICAL);
    }

    /**
     * 重置View的旋转和位置
     * @param view 要重置的View
     * @param rotation 旋转角度
     */
    private void resetRotationAndPosition(View view, int rotation) {
        if (view == null) return;

        // 设置新角度并重置偏移
        view.setRotation(rotation);
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    // 重力旋转传感器
    private class MyOrientationEventListener extends OrientationEventListener {
        Context mContext;

        // 屏蔽标志：暂停时不触发旋转
        private volatile boolean isPaused = false;
        // 防抖动：记录上次更新时间
        private long lastUpdateTime = 0;
        // 防抖间隔：300ms
        private static final long UPDATE_INTERVAL_MS = 300;
        // 记录上次的方向区间，避免重复处理
        // 0: 0°, 1: 90°, 2: 180°, 3: 270°
        private int lastDirectionBucket = -1;

        public MyOrientationEventListener(Context context) {
            super(context);
            this.mContext = context;
        }

        /**
         * 暂停监听器
         */
        public void pauseListener() {
            isPaused = true;
        }

        /**
         * 重新启动监听器
         */
        public void resumeListener() {
            // Only the time gate is cleared; lastDirectionBucket is kept, so a device still in the
            // same quarter after resume triggers nothing.
            isPaused = false;
            // 重置防抖时间，立即允许下一次旋转
            lastUpdateTime = 0;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // 如果被暂停，直接返回
            if (isPaused) {
                return;
            }

            final View panelView = getWaterMarkPanelView();
            if (!BaseCamera.isAutoRotate || orientation == OrientationEventListener.ORIENTATION_UNKNOWN || panelView == null) {
                return;
            }

            // 防抖逻辑：如果距离上次更新时间小于 300ms，则跳过
            long currentTime = System.currentTimeMillis();
            // The timestamp is stored before the bucket check, so any reading that passes this
            // gate restarts the 300 ms window, even when the bucket has not changed.
            if (currentTime - lastUpdateTime < UPDATE_INTERVAL_MS) {
                return;
            }
            lastUpdateTime = currentTime;

            // 确定当前的方向区间
            int currentBucket;
            // Ranges: 45–134 is 1, 135–224 is 2, 225–314 is 3, and 315–359 with 0–44 is 0; for
            // example 300 gives 3 and 330 gives 0.
            if (orientation >= 45 && orientation < 135) currentBucket = 1;      // 90度
            else if (orientation >= 225 && orientation < 315) currentBucket = 3; // 270度
            else if (orientation >= 135 && orientation < 225) currentBucket = 2; // 180度
            else currentBucket = 0; // 0度

            // 方向区间未变，无需处理
            if (currentBucket == lastDirectionBucket) {
                return;
            }

            lastDirectionBucket = currentBucket; // 更新方向状态
            isInRotationMode = true;

            // 90度：右下角，旋转270度并添加位移
            if (currentBucket == 1) {
                positionHorizontal = "right";
                positionVertical = "bottom";

                // The view is re-anchored to bottom-right before it turns, and the shift is posted
                // so the size is read later on the UI thread. With width 300 and height 100 it
                // gets translationX 100 and translationY -100.
                updateLayout();

                panelView.setRotation(270);
                panelView.post(() -> {
                    int width = panelView.getWidth();
                    int height = panelView.getHeight();
                    panelView.setTranslationX(-(height - width) / 2f);
                    panelView.setTranslationY(-(width - height) / 2f);
                });

                return;
            }

            // 270度：左上角，旋转90度并添加位移
            if (currentBucket == 3) {
                // The shift signs mirror bucket 1, so width 300 and height 100 give translationX
                // -100 and translationY 100.
                panelView.setRotation(90);
                panelView.post(() -> {
                    int width = panelView.getWidth();
                    int height = panelView.getHeight();
                    panelView.setTranslationX((height - width) / 2f);
                    panelView.setTranslationY((width - height) / 2f);
                });

                positionHorizontal = "left";
                positionVertical = "top";

                updateLayout();
                return;
            }

            // 180度：右上角，旋转180度并清除位移
            if (currentBucket == 2) {
                positionHorizontal = "right";
                positionVertical = "top";
                updateLayout();

                // A half turn keeps the same footprint, so any quarter-turn shift is simply
                // cleared.
                panelView.setRotation(180);
                panelView.setTranslationX(0);
                panelView.setTranslationY(0);
                return;
            }

            // 0度：左下角，重置旋转和位置
            positionHorizontal = "left";
            positionVertical = "bottom";
            updateLayout();
            resetRotationAndPosition(panelView, 0);
        }
    }
}
