/*
 * Digital-clock watermark kept as one shared instance. It shows the date with a weekday name, a
 * running time, and configurable text rows inside a rounded translucent box. The constructor
 * inflates the layout and starts a one-second refresh on the main thread. updateData then rebuilds
 * the rows, the clock format, the box style, the anchor and the margins from a config map. The
 * base class re-anchors it through updateLayout on tilt and rotates the whole view.
 * destroyWaterMark stops the refresh and the sensor and frees the singleton, so the next
 * newInstance builds a new view.
 */
package io.dcloud.uniplugin.view.watermark.digitalclock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.camera.R;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WaterMark4DigitalClock extends BaseWaterMark implements WaterMarkCallBack {

    /**
     * Backs newInstance; only destroyWaterMark sets it back to null.
     */
    protected static WaterMark4DigitalClock instance;

    private LinearLayout mWaterMarkLayout;
    private LinearLayout clockContainerLayout; // 时钟容器
    private TextView tvDateWeekday; // 日期星期显示
    private TextView tvDigitalClock; // 数字时钟显示
    private LinearLayout mContentContainer; // 自定义内容容器
    private Handler clockHandler; // 时钟刷新Handler
    private Runnable clockRunnable; // 时钟刷新Runnable
    private boolean isClockRunning = false; // 时钟是否正在运行
    private String dateFormat = "yyyy.MM.dd"; // 日期格式
    private boolean showSeconds = true; // 是否显示秒

    private WaterMark4DigitalClock(Context context) {
        super(context);
        addView(LayoutInflater.from(context).inflate(R.layout.layout_water_mark_digital_clock, null));

        mWaterMarkLayout = findViewById(R.id.mWaterMarkLayout);
        clockContainerLayout = findViewById(R.id.clockContainerLayout);
        tvDateWeekday = findViewById(R.id.tvDateWeekday);
        tvDigitalClock = findViewById(R.id.tvDigitalClock);
        mContentContainer = findViewById(R.id.mContentContainer);

        // 初始化数字时钟显示（使用等宽字体，保证数字宽度一致，避免跳动）
        tvDigitalClock.setTypeface(Typeface.MONOSPACE);
        
        // 初始化Handler
        clockHandler = new Handler(Looper.getMainLooper());
        
        // 启动时钟
        startClock();
    }

    /**
     * An existing view is returned as is and the passed context is ignored; a new view, with its
     * own listener and clock, is built only after destroyWaterMark.
     */
    public static WaterMark4DigitalClock newInstance(Context context) {
        if (instance == null) {
            instance = new WaterMark4DigitalClock(context);
        }
        return instance;
    }

    /**
     * 更新配置数据
     * @param configValue 配置数据Map
     */
    @Override
    public void updateData(Map<String, Object> configValue) {
        // A null or empty map changes nothing. Any other map replaces all rows, so a map without
        // content clears them.
        if (configValue == null || configValue.isEmpty()) {
            return;
        }

        // ==================== 更新自定义内容 ====================

        // 先清空旧的自定义内容
        mContentContainer.removeAllViews();

        // 添加所有自定义内容行
        Object contentObj = configValue.get("content");
        if (contentObj instanceof List) {
            List<Map> contentList = (List<Map>) contentObj;
            // Items are raw maps; null entries and entries with an empty value produce no row.
            for (Map contentItem : contentList) {
                if (contentItem == null) continue;

                String value = DataUtil.getStringValue(contentItem, "value", "");
                if (value.isEmpty()) continue;

                // 获取子项样式配置
                String key = DataUtil.getStringValue(contentItem, "key", "");
                int fontSize = DataUtil.getIntValue(contentItem, "fontSize", 12);
                String color = DataUtil.getStringValue(contentItem, "color", "#FF6B9D");
                // "-1" is the no-background marker, and also the default.
                String background = DataUtil.getStringValue(contentItem, "background", "-1");

                TextView textView = new TextView(getContext());

                // 如果有key，显示为key与value直接拼接
                String displayText = (key != null && !key.isEmpty()) ? key + value : value;
                // Key and value are joined with no separator, so key "T:" and value "20" show as
                // "T:20".
                textView.setText(displayText);
                textView.setTextSize(fontSize);
                // Color.parseColor throws IllegalArgumentException on an unreadable string, which
                // ends updateData with earlier rows already added and the rest of the update not
                // applied.
                textView.setTextColor(Color.parseColor(color));
                textView.setGravity(Gravity.CENTER);

                // 设置背景
                if (!"-1".equals(background)) {
                    int backgroundColor = Color.parseColor(background);
                    textView.setBackgroundColor(backgroundColor);
                }

                // 设置布局参数
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Row spacing is 4 raw pixels, not scaled by density.
                lineParams.topMargin = 4; // 行间距
                textView.setLayoutParams(lineParams);

                // 添加到容器
                mContentContainer.addView(textView);
            }
        }

        // 设置自定义内容容器可见性
        if(mContentContainer.getChildCount() > 0){
            mContentContainer.setVisibility(View.VISIBLE);
        }else{
            mContentContainer.setVisibility(View.GONE);
        }

        // ==================== 更新时钟相关配置 ====================

        // 更新是否显示秒
        if (configValue.containsKey("showSeconds")) {
            // A Boolean is used as is and a Number counts as true when positive; any other type,
            // or a missing key, keeps the previous setting.
            Object showSecondsObj = configValue.get("showSeconds");
            if (showSecondsObj instanceof Boolean) {
                showSeconds = (Boolean) showSecondsObj;
            } else if (showSecondsObj instanceof Number) {
                showSeconds = ((Number) showSecondsObj).intValue() > 0;
            }
        }

        // 更新日期格式
        String format = DataUtil.getStringValue(configValue, "dateFormat", null);
        // Like showSeconds, the pattern persists across updates; an absent or empty value keeps
        // the last one, initially yyyy.MM.dd.
        if (format != null && !format.isEmpty()) {
            dateFormat = format;
        }

        // 更新样式
        String background = DataUtil.getStringValue(configValue, "background", "#5A5A5A");
        String clockColor = DataUtil.getStringValue(configValue, "clockColor", "#FFFFFF");

        // 应用字体颜色
        tvDigitalClock.setTextColor(Color.parseColor(clockColor));
        tvDateWeekday.setTextColor(Color.parseColor(clockColor));

        // 应用样式（圆角、背景色、透明度）
        int alpha = DataUtil.getIntValue(configValue, "alpha", 60);
        int corner = DataUtil.getIntValue(configValue, "corner", 8);

        GradientDrawable bgDrawable = new GradientDrawable();
        // The corner is given in dp and scaled, so corner 8 at density 3 gives a 24 px radius.
        bgDrawable.setCornerRadius((int) (corner * density));
        bgDrawable.setColor(Color.parseColor(background));
        bgDrawable.setAlpha(Utils.getAlphaValue255(alpha));

        mWaterMarkLayout.setBackground(bgDrawable);

        // ==================== 更新位置和内边距 ====================

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // Before the view is attached there are no params, so new WRAP_CONTENT ones are made; once
        // attached, the cast expects a RelativeLayout parent.
        if (layoutParams == null){
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        // Once the sensor has placed the view, its corner wins over the configured one until
        // destroyWaterMark clears the mode.
        if(!isInRotationMode){
            positionHorizontal = DataUtil.getStringValue(configValue, "positionHorizontal", "right");
            positionVertical = DataUtil.getStringValue(configValue, "positionVertical", "top");
        }

        // 水平位置
        int horizontalRule;
        // Any value other than left or center anchors right, so "middle" lands at the right edge;
        // the vertical switch likewise falls back to top.
        switch (positionHorizontal){
            case "left":
                horizontalRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case "center":
                horizontalRule = RelativeLayout.CENTER_HORIZONTAL;
                break;
            default: // right
                horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
        }

        // 垂直位置
        int verticalRule;
        switch (positionVertical){
            case "bottom":
                verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            case "center":
                verticalRule = RelativeLayout.CENTER_VERTICAL;
                break;
            default: // top
                verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
                break;
        }

        // As in updateLayout, rules from an earlier update are cleared first.
        removeAlignmentRules(layoutParams);
        layoutParams.addRule(horizontalRule);
        layoutParams.addRule(verticalRule);

        // 间距
        int left = DataUtil.getIntValue(configValue, "offsetLeft", 25);
        // Margins are raw pixels, not density-scaled, each defaulting to 25.
        int bottom = DataUtil.getIntValue(configValue, "offsetBottom", 25);
        int right = DataUtil.getIntValue(configValue, "offsetRight", 25);
        int top = DataUtil.getIntValue(configValue, "offsetTop", 25);
        layoutParams.leftMargin = left;
        layoutParams.bottomMargin = bottom;
        layoutParams.rightMargin = right;
        layoutParams.topMargin = top;

        setLayoutParams(layoutParams);

        // 立即更新一次显示（即使时钟未运行）
        updateClockDisplay();
    }

    /**
     * 启动时钟
     * 注意：Runnable在启动时创建
     */
    private void startClock() {
        // The guard keeps a second call from starting a second loop; only the constructor calls
        // this, so a stopped clock never restarts on the same instance.
        if (isClockRunning) {
            return;
        }
        
        isClockRunning = true;
        
        // 创建Runnable（只在启动时创建）
        clockRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is rechecked each tick, so the loop ends once stopClock clears it even
                // if a tick still runs.
                if (isClockRunning) {
                    updateClockDisplay();
                    // 每秒更新一次
                    clockHandler.postDelayed(this, 1000);
                }
            }
        };
        
        // 立即执行
        clockHandler.post(clockRunnable);
    }

    /**
     * 停止时钟
     * 注意：停止后会移除待执行的刷新任务
     */
    private void stopClock() {
        isClockRunning = false;
        if (clockHandler != null && clockRunnable != null) {
            clockHandler.removeCallbacks(clockRunnable);
        }
    }

    /**
     * 更新时钟显示
     */
    private void updateClockDisplay() {
        // Both formatters are built each tick from the current fields, so a new dateFormat or
        // showSeconds shows on the next refresh. An invalid date pattern throws before either text
        // is set, so both stay unchanged for that tick.
        try {
            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);

            // 更新日期星期显示
            SimpleDateFormat dateSdf = new SimpleDateFormat(dateFormat, Locale.CHINA);
            String dateStr = dateSdf.format(now);

            // 星期几（中文）
            String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
            // Sunday-first array; Wednesday, 4, reads index 3.
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            String weekDayStr = weekDays[dayOfWeek];

            // 显示格式：日期 + 空格 + 星期
            String dateWeekdayStr = dateStr + " " + weekDayStr;
            tvDateWeekday.setText(dateWeekdayStr);

            // 更新数字时钟显示
            SimpleDateFormat timeSdf = new SimpleDateFormat(
                showSeconds ? "HH:mm:ss" : "HH:mm",
                Locale.CHINA
            );
            // HH is a 24-hour clock, so 14:05:09, or 14:05 without seconds.
            String timeStr = timeSdf.format(now);
            tvDigitalClock.setText(timeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getWaterMarkName() {
        // The runtime class name, so a subclass reports its own.
        return getClass().getName();
    }

    /**
     * The refresh stops first, then the base disables the sensor and clears rotation mode, and
     * last the singleton is freed so newInstance creates a new view.
     */
    @Override
    public void destroyWaterMark() {
        // 停止时钟
        stopClock();
        super.destroyWaterMark();
        instance = null;
    }

    @Override
    protected void updateLayout() {
        // Called by the base listener after it sets the positions; with no params yet nothing is
        // applied here, and the next updateData picks up the stored corner.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        if(layoutParams == null){
            return;
        }

        // 计算水平规则
        int horizontalRule;

        switch (positionHorizontal){
            case "left":
                horizontalRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case "center":
                horizontalRule = RelativeLayout.CENTER_HORIZONTAL;
                break;
            default: // right
                horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
        }

        // 计算垂直规则
        int verticalRule;

        switch (positionVertical){
            case "bottom":
                verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            case "center":
                verticalRule = RelativeLayout.CENTER_VERTICAL;
                break;
            default: // top
                verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
                break;
        }

        // 清除之前的规则，防止重叠
        removeAlignmentRules(layoutParams);

        layoutParams.addRule(horizontalRule);
        layoutParams.addRule(verticalRule);

        setLayoutParams(layoutParams);
    }

    /**
     * The whole watermark is the panel, so the base class turns and shifts this view itself.
     */
    @Override
    protected View getWaterMarkPanelView() {
        return this;
    }


    @Override
    protected boolean isMoveWhenRotate() {
        return true;
    }

    @Override
    public void initWaterMark() {

    }
}
