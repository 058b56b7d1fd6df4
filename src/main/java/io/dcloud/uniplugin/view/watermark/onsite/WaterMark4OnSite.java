/*
 * Builds an on-site photo watermark panel from an inflated layout. The panel holds a title, a line
 * with the current date, weekday and time, optional rows of custom content and a rounded, tinted
 * background, and it places itself in a RelativeLayout parent. One shared view lives in a static
 * field: newInstance creates it on first use, and destroyWaterMark clears it so the next call
 * builds a fresh one. updateData applies all content, style and placement. updateLayout only
 * re-applies the alignment from the current position fields and leaves margins and looks as they
 * are.
 */
package io.dcloud.uniplugin.view.watermark.onsite;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WaterMark4OnSite extends BaseWaterMark implements WaterMarkCallBack {
    /**
     * Shared view; once it exists, later newInstance calls ignore their context and return it.
     */
    protected static WaterMark4OnSite instance;

    private LinearLayout mWaterMarkOnSiteLayout;
    private TextView mWaterMarkOnSiteTitle;
    private TextView mWaterMarkOnSiteTime;
    private LinearLayout mContentContainer;

    public static WaterMark4OnSite newInstance(Context context) {
        if (null == instance) {
            instance = new WaterMark4OnSite(context);
        }
        return instance;
    }

    /**
     * The constructor is private, so views come only through newInstance. The layout is inflated
     * with no root and then added, so the finds below search that tree.
     */
    private WaterMark4OnSite(Context context) {
        super(context);
        addView(LayoutInflater.from(context).inflate(R.layout.layout_water_mark_on_site, null));
        mWaterMarkOnSiteLayout = findViewById(R.id.mWaterMarkOnSiteLayout);
        mWaterMarkOnSiteTitle = findViewById(R.id.mWaterMarkOnSiteTitle);
        mWaterMarkOnSiteTime = findViewById(R.id.mWaterMarkOnSiteTime);
        mContentContainer = findViewById(R.id.mContentContainer);
    }

    @Override
    public void updateData(Map<String, Object> data) {
        // An empty map leaves the panel exactly as the last update left it.
        if (data.isEmpty()) {
            return;
        }
        // 顶部标题
        String title = DataUtil.getStringValue(data, "title", "现场拍照");
        mWaterMarkOnSiteTitle.setText(title);
        // 标题阴影颜色
        String shadowColor = "#40000000";
        int shadowColorInt = Color.parseColor(shadowColor);
        mWaterMarkOnSiteTitle.setShadowLayer(2.0f, 1.0f, 1.0f, shadowColorInt);
        // The time is read once per updateData call; nothing else in this class refreshes it.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.CHINA);
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // array; for example, Wednesday is 4, which gives index 3 and 星期三.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        String week = weekDays[w];
        // Date, weekday and hour:minute are joined by single spaces.
        String currentTime = sdf.format(calendar.getTime()) + " " + week + " " + time.format(calendar.getTime());
        mWaterMarkOnSiteTime.setText("时间:" + currentTime);
        mWaterMarkOnSiteTime.setVisibility(View.VISIBLE);
        // 自定义内容 content字段是一个数组 循环添加到水印文本中
        mContentContainer.removeAllViews();
        Object contentLines = data.get("content");
        // A missing or non-List content value adds no rows. Null entries and entries with an empty
        // value are skipped, and each remaining entry must be a Map.
        if (contentLines instanceof List<?>) {
            for (Object contentObj : (List<?>) contentLines) {
                if (null == contentObj) {
                    continue;
                }
                Map<String, Object> content = (Map<String, Object>) contentObj;
                String value = DataUtil.getStringValue(content, "value", "");
                if (value.isEmpty()) {
                    continue;
                }
                String key = DataUtil.getStringValue(content, "key", "");
                int fontSize = DataUtil.getIntValue(content, "fontSize", 14);
                String color = DataUtil.getStringValue(content, "color", "#666666");
                // The string "-1" acts as a marker for no background; any other string must parse
                // as a colour.
                String background = DataUtil.getStringValue(content, "background", "-1");
                TextView contentText = new TextView(getContext());
                // The key is prefixed with no separator, so key "K" and value "V" show as "KV".
                contentText.setText((null == key || key.isEmpty()) ? value : key + value);
                // setTextSize with a single float uses sp units; the padding below is raw pixels.
                contentText.setTextSize(fontSize);
                contentText.setTextColor(Color.parseColor(color));
                contentText.setPadding(0, 8, 0, 8);
                if (!"-1".equals(background)) {
                    contentText.setBackgroundColor(Color.parseColor(background));
                }
                contentText.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                mContentContainer.addView(contentText);
            }
        }
        // The container is hidden when every entry was skipped, so it takes no space.
        mContentContainer.setVisibility(mContentContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        //背景颜色
        String waterColor = DataUtil.getStringValue(data, "background", "#F0F0F0");
        //背景透明度
        int alpha = DataUtil.getIntValue(data, "alpha", 60);
        //水印字体颜色
        String textColor = DataUtil.getStringValue(data, "textColor", "#666666");
        // textColor styles only the time line; content rows use their own colors.
        mWaterMarkOnSiteTime.setTextColor(Color.parseColor(textColor));
        // 圆角
        int corner = (int) (DataUtil.getIntValue(data, "corner", 8) * density);
        //左上角是否是圆角
        int cornerLeftTop = DataUtil.getIntValue(data, "cornerLeftTop", 1);
        //左下角是否是圆角
        int cornerLeftBottom = DataUtil.getIntValue(data, "cornerLeftBottom", 1);
        //右上角是否是圆角
        int cornerRightTop = DataUtil.getIntValue(data, "cornerRightTop", 1);
        //右下角是否是圆角
        int cornerRightBottom = DataUtil.getIntValue(data, "cornerRightBottom", 1);
        GradientDrawable shape = new GradientDrawable();
        //左上
        float l = 0;
        if (cornerLeftTop > 0){
            l = corner;
        }else {
            l = 0;
        }
        //右上
        float r = 0;
        if (cornerRightTop > 0){
            r = corner;
        }else {
            r = 0;
        }

        float rB = 0;
        if (cornerRightBottom > 0){
            rB = corner;
        }else {
            rB = 0;
        }

        float lB = 0;
        if (cornerLeftBottom > 0){
            lB = corner;
        }else {
            lB = 0;
        }

        // The radii go as x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
        shape.setCornerRadii(new float[]{l, l,r, r, rB, rB,lB,lB });
        //背景颜色
        shape.setColor(Color.parseColor(waterColor));
        shape.setAlpha(Utils.getAlphaValue255(alpha));
        // The shape goes on the inner layout, not on this view.
        mWaterMarkOnSiteLayout.setBackground(shape);
        //未识别的位置靠右、靠上
        int horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
        int verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
        //默认左下
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // Unlike the image watermark, missing params are made here, so updateData also works
        // before this view has a parent; setLayoutParams at the end stores them.
        if (null == layoutParams) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Outside rotation mode the defaults are left and bottom; unrecognized values fall back to
        // right and top.
        if (!isInRotationMode) {
            positionHorizontal = DataUtil.getStringValue(data, "positionHorizontal", "left");
            positionVertical = DataUtil.getStringValue(data, "positionVertical", "bottom");
        }
        switch (positionHorizontal) {
            case "center": {
                horizontalRule = RelativeLayout.CENTER_HORIZONTAL;
                break;
            }
            case "left": {
                horizontalRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            }
        }
        switch (positionVertical) {
            case "center": {
                verticalRule = RelativeLayout.CENTER_VERTICAL;
                break;
            }
            case "bottom": {
                verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            }
        }
        // As in updateLayout, rules from an earlier update are cleared first.
        removeAlignmentRules(layoutParams);
        layoutParams.addRule(horizontalRule);
        layoutParams.addRule(verticalRule);
        // Offsets are raw pixel margins that default to 25 each; updateLayout leaves them
        // untouched.
        int offsetLeft = DataUtil.getIntValue(data, "offsetLeft", 25);
        int offsetBottom = DataUtil.getIntValue(data, "offsetBottom", 25);
        int offsetRight = DataUtil.getIntValue(data, "offsetRight", 25);
        int offsetTop = DataUtil.getIntValue(data, "offsetTop", 25);
        layoutParams.leftMargin = offsetLeft;
        layoutParams.bottomMargin = offsetBottom;
        layoutParams.rightMargin = offsetRight;
        layoutParams.topMargin = offsetTop;
        setLayoutParams(layoutParams);
    }

    @Override
    public String getWaterMarkName(){
        return this.getClass().getName();
    }

    @Override
    public void initWaterMark() {

    }

    /**
     * Clearing the static field lets the next newInstance build a new view instead of returning
     * this one.
     */
    @Override
    public void destroyWaterMark() {
        super.destroyWaterMark();
        instance = null;
    }

    @Override
    protected View getWaterMarkPanelView() {
        return this;
    }

    @Override
    protected void updateLayout() {
        // This needs RelativeLayout params already set, such as those stored by an earlier
        // updateData.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        int horizontalRule;
        // The fallbacks here match updateData: anything other than left or center aligns right.
        switch (positionHorizontal) {
            case "left": {
                horizontalRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            }
            case "center": {
                horizontalRule = RelativeLayout.CENTER_HORIZONTAL;
                break;
            }
            default: {
                horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            }
        }
        int verticalRule;
        // Anything other than bottom or center aligns top.
        switch (positionVertical) {
            case "bottom": {
                verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            }
            case "center": {
                verticalRule = RelativeLayout.CENTER_VERTICAL;
                break;
            }
            default: {
                verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
                break;
            }
        }
        removeAlignmentRules(layoutParams);
        layoutParams.addRule(horizontalRule);
        layoutParams.addRule(verticalRule);
        setLayoutParams(layoutParams);
    }

    @Override
    protected boolean isMoveWhenRotate() {
        return true;
    }
}
