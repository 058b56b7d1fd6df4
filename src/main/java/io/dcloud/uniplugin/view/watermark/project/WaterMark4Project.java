/*
 * Shows a project-style watermark panel: a title bar with an optional icon on either side, above a
 * list of content rows, placed inside a RelativeLayout parent. One cached instance is built from
 * an inflated layout and handed out by newInstance until destroyWaterMark clears it. updateData
 * reads a map of settings, styles the icon, title bar and panel background, passes the content
 * rows to the list adapter, then sizes and aligns the view in its parent. The chosen sides are
 * kept in inherited fields, so updateLayout can re-apply them later without new data; in rotation
 * mode updateData leaves those fields as they are.
 */
package io.dcloud.uniplugin.view.watermark.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.WaterMarkItemAdapter;
import io.dcloud.uniplugin.camera.R;
import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Single-instance view: the constructor is private, so instances come only from newInstance.
 */
public class WaterMark4Project extends BaseWaterMark implements WaterMarkCallBack {
    private RecyclerView mWaterMarkItemList;
    private LinearLayout mWaterMarkLayout;
    private LinearLayout mWaterMarkTitleBarLayout;
    private TextView mWaterMarkTitle;

    private ImageView leftTitleIcon;
    private ImageView rightTitleIcon;
    /**
     * The adapter is created over this same list object in the constructor, so the two share their
     * row data from the start.
     */
    protected List<Map<String, Object>> contentList = new ArrayList<>();
    protected WaterMarkItemAdapter adapter;
    /**
     * Builds the view tree once and binds every child view that updateData later styles.
     */
    private WaterMark4Project(Context context){
        super(context);
        // With a null root, the layout's own root layout_ attributes are dropped, and the panel is
        // added with default params.
        View panelView = LayoutInflater.from(context).inflate(R.layout.layout_water_mark_project, null);
        addView(panelView);
        mWaterMarkTitle = findViewById(R.id.mWaterMarkTitle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        adapter = new WaterMarkItemAdapter(context, contentList);
        mWaterMarkItemList = findViewById(R.id.mWaterMarkItemList);
        // Forward a tap on the list to this watermark's own click listener
        mWaterMarkItemList.setOnTouchListener((view, event) -> {
            // Only the finger-up event turns into a click, and the callOnClick result decides
            // whether it is consumed. Down and move events return false, so the list still handles
            // them itself.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                return callOnClick();
            }
            return false;
        });
        mWaterMarkItemList.setLayoutManager(layoutManager);
        mWaterMarkItemList.setAdapter(adapter);
        mWaterMarkLayout = findViewById(R.id.mWaterMarkLayout);
        mWaterMarkTitleBarLayout = findViewById(R.id.mWaterMarkTitleBarLayout);
        leftTitleIcon = findViewById(R.id.leftTitleIcon);
        rightTitleIcon = findViewById(R.id.rightTitleIcon);
    }

    protected static WaterMark4Project instance;

    /**
     * Returns the cached instance until destroyWaterMark clears it; until then the context passed
     * on later calls is ignored.
     */
    public static WaterMark4Project newInstance(Context context) {
        if (instance == null) {
            instance = new WaterMark4Project(context);
        }
        return instance;
    }

    @Override
    public void initWaterMark() {

    }

    @Override
    public void updateData(Map<String, Object> data) {
        if (data.isEmpty()) return;
        // Only this radius is scaled by density. For example, corner 8 at density 2 gives 16 px.
        int corner = (int) (DataUtil.getIntValue(data, "corner", 0) * density);
        // The four corner values act as on/off flags: any value above zero applies the shared
        // corner radius to that corner.
        int cornerLeftTop = DataUtil.getIntValue(data, "cornerLeftTop", 0);
        int cornerLeftBottom = DataUtil.getIntValue(data, "cornerLeftBottom", 0);
        int cornerRightTop = DataUtil.getIntValue(data, "cornerRightTop", 0);
        int cornerRightBottom = DataUtil.getIntValue(data, "cornerRightBottom", 0);
        // 构建图标
        Object icon = data.get("icon");
        if (icon != null) {
            Map iconMap = (Map)icon;
            if (iconMap != null) {
                String base64 = DataUtil.getStringValue(iconMap, "base64");
                // When an icon map has no base64 text, both icon views keep whatever visibility
                // and image an earlier update gave them.
                if (base64 != null && !"".equals(base64)) {
                    // A data-URI prefix of any image type is stripped before decoding.
                    String base64Replace = base64.replaceFirst("^data:[^,]*,", "");
                    byte[] decode = Base64.decode(base64Replace, Base64.DEFAULT);
                    // Width and height are in density units; width 30 at density 3 gives a 90 px
                    // icon.
                    int iconWidth = (int) (density * DataUtil.getIntValue(iconMap, "width", 30));
                    // Without a height the icon stays square.
                    int iconHeight = (int) (density * DataUtil.getIntValue(iconMap, "height", DataUtil.getIntValue(iconMap, "width", 30)));
                    int iconCorner = (int) (density * DataUtil.getIntValue(iconMap, "iconCorner", 0));
                    int iconCornerLeftTop = DataUtil.getIntValue(iconMap, "iconCornerLeftTop", 0);
                    int iconCornerLeftBottom = DataUtil.getIntValue(iconMap, "iconCornerLeftBottom", 0);
                    int iconCornerRightTop = DataUtil.getIntValue(iconMap, "iconCornerRightTop", 0);
                    int iconCornerRightBottom = DataUtil.getIntValue(iconMap, "iconCornerRightBottom", 0);
                    int iconAlpha = DataUtil.getIntValue(iconMap, "iconAlpha", 0);
                    String iconPosition = DataUtil.getStringValue(iconMap, "position", "left");
                    // BitmapFactory returns null when the bytes are not a decodable image.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                    Bitmap roundedIcon = BitmapUtil.fillet(bitmap, iconCorner, iconCornerLeftTop, iconCornerRightTop, iconCornerRightBottom, iconCornerLeftBottom, iconAlpha);
                    ImageView iconView;
                    // Both sides are hidden first, so only the chosen side shows the icon.
                    leftTitleIcon.setVisibility(View.GONE);
                    rightTitleIcon.setVisibility(View.GONE);
                    // Any position other than "left", including a missing or misspelled one, puts
                    // the icon on the right.
                    if ("left".equals(iconPosition)) {
                        iconView = leftTitleIcon;
                    } else {
                        iconView = rightTitleIcon;
                    }
                    iconView.setImageBitmap(roundedIcon);
                    iconView.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, iconHeight));
                    iconView.setVisibility(View.VISIBLE);
                }
            }
        }else {
            leftTitleIcon.setVisibility(View.GONE);
            rightTitleIcon.setVisibility(View.GONE);
        }
        // 构建title
        String title = DataUtil.getStringValue(data, "title", null);
        // The bar is hidden only when there is neither a title nor an icon; with an icon but no
        // title, the bar stays and just the text is hidden.
        mWaterMarkTitleBarLayout.setVisibility(View.VISIBLE);
        if (title == null || "".equals(title)) {
            if (icon == null) {
               mWaterMarkTitleBarLayout.setVisibility(View.GONE);
            }
            mWaterMarkTitle.setVisibility(View.GONE);
        } else {
            String titleColor = DataUtil.getStringValue(data, "titleColor", "#ffffff");
            // "-1" means no fill colour, and the title background drawable is left without
            // setColor.
            String titleBackground = DataUtil.getStringValue(data, "titleBackground", "-1");
            int titleFontSize = DataUtil.getIntValue(data, "titleFontSize", 16);
            int titleBold = DataUtil.getIntValue(data, "titleBold", 0);
            int titleAlpha = DataUtil.getIntValue(data, "titleAlpha", 25);
            String titleAlign = DataUtil.getStringValue(data, "titleAlign", "center");
            mWaterMarkTitle.setVisibility(View.VISIBLE);
            mWaterMarkTitle.setText(title);
            mWaterMarkTitle.setTextSize(titleFontSize);
            mWaterMarkTitle.getPaint().setFakeBoldText(titleBold > 0);
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so a
            // bad colour stops the rest of this update.
            mWaterMarkTitle.setTextColor(Color.parseColor(titleColor));
            // An alignment outside the three known values leaves the gravity from the previous
            // update in place.
            switch (titleAlign) {
                case "left":
                    mWaterMarkTitle.setGravity(Gravity.LEFT);
                    break;
                case "center":
                    mWaterMarkTitle.setGravity(Gravity.CENTER);
                    break;
                case "right":
                    mWaterMarkTitle.setGravity(Gravity.RIGHT);
                    break;
            }
            GradientDrawable gd = new GradientDrawable();
            // The title bar rounds only its top corners. With corner 16 px and only cornerLeftTop
            // set, the radii are 16,16 for top-left and 0 for the rest.
            if (corner > 0 && (cornerLeftTop > 0 || cornerRightTop > 0)) {
                float leftTopRadius = cornerLeftTop > 0 ? corner : 0;
                float rightTopRadius = cornerRightTop > 0 ? corner : 0;
                gd.setCornerRadii(new float[]{leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius, 0, 0, 0, 0});
            }
            gd.setAlpha(Utils.getAlphaValue255(titleAlpha));
            if (!"-1".equals(titleBackground)) {
                gd.setColor(Color.parseColor(titleBackground));
            }
            mWaterMarkTitleBarLayout.setBackground(gd);
        }
        // 构建水印基础设置
        int width = (int) (DataUtil.getIntValue(data, "width", 500) * density);
        int alpha = DataUtil.getIntValue(data, "alpha", 60);
        int borderWidth = (int) (DataUtil.getIntValue(data, "borderWidth", 0) * density);
        int borderAlpha = DataUtil.getIntValue(data, "borderAlpha", 0);
        String borderColor = DataUtil.getStringValue(data, "borderColor", "-1");
        String background = DataUtil.getStringValue(data, "background", "-1");
        GradientDrawable gd = new GradientDrawable();
        // Each flag turns into the full scaled radius or 0; partial radii per corner are not
        // possible.
        int cornerLeftTopInt = (cornerLeftTop > 0 ? corner : 0);
        int cornerLeftBottomInt = (cornerLeftBottom > 0 ? corner : 0);
        int cornerRightTopInt = (cornerRightTop > 0 ? corner : 0);
        int cornerRightBottomInt = (cornerRightBottom > 0 ? corner : 0);
        gd.setAlpha(Utils.getAlphaValue255(borderAlpha));
        gd.setCornerRadii(new float[]{
                cornerLeftTopInt, cornerLeftTopInt,
                cornerRightTopInt, cornerRightTopInt,
                cornerRightBottomInt, cornerRightBottomInt,
                cornerLeftBottomInt, cornerLeftBottomInt
        });
        if (borderWidth > 0 && !"-1".equals(borderColor)) {
            gd.setStroke(borderWidth, Color.parseColor(borderColor));
        }
        if (!"-1".equals(background)) {
            gd.setColor(Color.parseColor(background));
        }
        gd.setAlpha(Utils.getAlphaValue255(alpha));
        mWaterMarkLayout.setBackground(gd);
        // 构建水印内容信息
        List content = (List) data.get("content");
        // The bottom corner flags go to the adapter with the scaled radius, while the title bar
        // above uses only the top ones.
        adapter.updateData(content, corner, cornerLeftBottom, cornerRightBottom);
        // 处理水印位置信息
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        params.width = width;
        // In rotation mode the stored sides are kept, so a data refresh does not undo the
        // placement chosen for the rotation.
        if (!isInRotationMode) {
            positionHorizontal = DataUtil.getStringValue(data, "positionHorizontal", "left");
            positionVertical = DataUtil.getStringValue(data, "positionVertical", "center");
        }
        // Any horizontal value other than "center" or "left" aligns right; any vertical value
        // other than "center" or "bottom" aligns top.
        int horizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
        switch (positionHorizontal) {
            case "center":
                horizontal = RelativeLayout.CENTER_HORIZONTAL;
                break;
            case "left":
                horizontal = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
        }
        int vertical = RelativeLayout.ALIGN_PARENT_TOP;
        switch (positionVertical) {
            case "center":
                vertical = RelativeLayout.CENTER_VERTICAL;
                break;
            case "bottom":
                vertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
        }
        // Rules from an earlier update are cleared first, so a new side replaces the old one.
        removeAlignmentRules(params);
        params.addRule(horizontal);
        params.addRule(vertical);
        // The offsets are used as raw pixel margins, unlike width and corner, which are multiplied
        // by density.
        int offsetLeft = DataUtil.getIntValue(data, "offsetLeft", 25);
        int offsetBottom = DataUtil.getIntValue(data, "offsetBottom", 25);
        int offsetRight = DataUtil.getIntValue(data, "offsetRight", 25);
        int offsetTop = DataUtil.getIntValue(data, "offsetTop", 25);
        params.leftMargin = offsetLeft;
        params.bottomMargin = offsetBottom;
        params.rightMargin = offsetRight;
        params.topMargin = offsetTop;
        this.setLayoutParams(params);
    }
    @Override
    public String getWaterMarkName() {
        // Returns the fully qualified class name, so the name is the same for every instance of
        // this class.
        return this.getClass().getName();
    }

    @Override
    public void destroyWaterMark() {
        super.destroyWaterMark();
        // Clearing the cache makes the next newInstance build a fresh view with the context it is
        // given.
        instance = null;
    }

    @Override
    protected void updateLayout() {
        // Re-applies only the stored horizontal and vertical rules; width and margins from the
        // last updateData stay as they were.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        int horizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
        switch (positionHorizontal) {
            case "center":
                horizontal = RelativeLayout.CENTER_HORIZONTAL;
                break;
            case "left":
                horizontal = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
        }
        int vertical = RelativeLayout.ALIGN_PARENT_TOP;
        switch (positionVertical) {
            case "center":
                vertical = RelativeLayout.CENTER_VERTICAL;
                break;
            case "bottom":
                vertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
        }
        // Old alignment rules are removed first, so moving from left to right does not leave both
        // rules set.
        removeAlignmentRules(layoutParams);
        layoutParams.addRule(horizontal);
        layoutParams.addRule(vertical);
        this.setLayoutParams(layoutParams);
    }

    @Override
    protected View getWaterMarkPanelView() {
        // The watermark itself serves as the panel, so the base class works on this view,
        // including its margins and rules.
        return this;
    }

    @Override
    protected boolean isMoveWhenRotate() {
        // Always true for this watermark type, whatever data it holds.
        return true;
    }
}
