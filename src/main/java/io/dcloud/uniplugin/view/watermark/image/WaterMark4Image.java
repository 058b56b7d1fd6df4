/*
 * Shows a picture watermark. updateData decodes a base64 image from the data map and rounds the
 * chosen corners. It frames the image with a bordered, rounded GradientDrawable background, then
 * sizes, aligns and offsets this view inside its RelativeLayout parent. Position is read from the
 * data only outside rotation mode; otherwise the inherited positionHorizontal and positionVertical
 * fields are kept. A single ImageView child is created in the constructor and reused by every
 * update. This view must already carry RelativeLayout.LayoutParams before updateData runs.
 */
package io.dcloud.uniplugin.view.watermark.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Map;

/**
 * 图片类型水印
 */
public class WaterMark4Image extends BaseWaterMark implements WaterMarkCallBack {
    /**
     * Image child, made once and attached on the first update that has image data.
     */
    private ImageView iconView;

    public WaterMark4Image(Context context) {
        super(context);
        iconView = new ImageView(context);
    }

    @Override
    public void updateData(Map<String, Object> data) {
        String base64Data = DataUtil.getStringValue(data, "base64");
        // A null or empty base64 string skips the whole update, so the view keeps its earlier
        // image, size and position.
        if (base64Data != null && !"".equals(base64Data)) {
            // A data-URI prefix of any image type is stripped before decoding.
            String base64Body = base64Data.replaceFirst("^data:[^,]*,", "");
            byte[] imgBytes = Base64.decode(base64Body, Base64.DEFAULT);
            // 圆角
            int corner = (int) (DataUtil.getIntValue(data, "corner", 0) * density);
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            // A missing width or height stays WRAP_CONTENT (-2); only a given size is scaled by
            // density.
            int waterWidth = (int) (DataUtil.getIntValue(data, "width", ViewGroup.LayoutParams.WRAP_CONTENT) * (data.get("width") == null ? 1 : density));
            int waterHeight = (int) (DataUtil.getIntValue(data, "height", ViewGroup.LayoutParams.WRAP_CONTENT) * (data.get("height") == null ? 1 : density));
            //边框大小
            int borderWidth = DataUtil.getIntValue(data, "borderWidth", 4);
            //是否有左上角圆角  0 为不圆角，1为圆角
            int cornerLeftTop = DataUtil.getIntValue(data, "cornerLeftTop", 0);
            //是否有左下角圆角  0 为不圆角，1为圆角
            int cornerLeftBottom = DataUtil.getIntValue(data, "cornerLeftBottom", 0);
            //是否有右上角圆角  0 为不圆角，1为圆角
            int cornerRightTop = DataUtil.getIntValue(data, "cornerRightTop", 0);
            //是否有右下角圆角  0 为不圆角，1为圆角
            int cornerRightBottom = DataUtil.getIntValue(data, "cornerRightBottom", 0);
            //图片透明度
            int alpha = DataUtil.getIntValue(data, "alpha", 0);
            //边框透明度
            int borderAlpha = DataUtil.getIntValue(data, "borderAlpha", 0);
            //边框颜色
            String borderColor = DataUtil.getStringValue(data, "borderColor", "#E00300");
            // Outside rotation mode the data decides the side, defaulting to right and top; in
            // rotation mode the current fields stand.
            if (!isInRotationMode) {
                positionHorizontal = DataUtil.getStringValue(data, "positionHorizontal", "right");
                positionVertical = DataUtil.getStringValue(data, "positionVertical", "top");
            }
            // 实现圆角，可以设置几个角是否圆角
            Bitmap roundedBitmap = BitmapUtil.fillet(imageBitmap, corner,
                    cornerLeftTop, cornerRightTop, cornerRightBottom, cornerLeftBottom,alpha);
            setGravity(Gravity.CENTER);
            setTag("ImageWaterMark");
            // Below, each corner flag is overwritten with its pixel radius: any positive flag
            // becomes corner and anything else becomes 0. fillet above has already received the
            // raw flags, so this reuse must stay after that call.
            GradientDrawable gradientDrawable = new GradientDrawable();
            //左上
            if (cornerLeftTop > 0){
                cornerLeftTop = corner;
            } else {
                cornerLeftTop = 0;
            }
            //左下
            if (cornerLeftBottom > 0){
                cornerLeftBottom  = corner;
            } else {
                cornerLeftBottom = 0;
            }
            //右上
            if (cornerRightTop > 0){
                cornerRightTop = corner;
            } else {
                cornerRightTop = 0;
            }
            //右下
            if (cornerRightBottom > 0){
                cornerRightBottom = corner;
            } else {
                cornerRightBottom = 0;
            }
            //边框透明度
            gradientDrawable.setAlpha(Utils.getAlphaValue255(borderAlpha));
            // GradientDrawable takes four x,y radius pairs in the order top-left, top-right,
            // bottom-right, bottom-left.
            gradientDrawable.setCornerRadii(new float[]{cornerLeftTop, cornerLeftTop, cornerRightTop, cornerRightTop,
                                             cornerRightBottom, cornerRightBottom, cornerLeftBottom, cornerLeftBottom});
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, for
            // example a colour name it does not know.
            gradientDrawable.setStroke(borderWidth, Color.parseColor(borderColor));
            setBackground(gradientDrawable);
            iconView.setTag("iconView");
            iconView.setImageBitmap(roundedBitmap);
            // iconView is added on the first updateData only; later calls reuse it in place.
            if (iconView.getParent() == null) {
                addView(iconView);
            }
            // addView gives the child default LayoutParams, so this read is non-null only because
            // it comes after the attach step above.
            ViewGroup.LayoutParams params = iconView.getLayoutParams();
            params.width = waterWidth;
            params.height = waterHeight;
            iconView.setLayoutParams(params);
            // The cast needs a RelativeLayout parent; without a parent getLayoutParams returns
            // null.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            //设置父布局宽高
            // A WRAP_CONTENT side stays WRAP_CONTENT; a given size is widened by the border.
            layoutParams.width = waterWidth < 0 ? waterWidth : waterWidth + borderWidth;
            // For example, a width of 100 at density 3 gives 300 for the image and 304 for this
            // view with the default 4 px border.
            layoutParams.height = waterHeight < 0 ? waterHeight : waterHeight + borderWidth;
            //默认靠右
            int horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
            //默认靠上
            int verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
            // Values other than center or left keep the right default; likewise any vertical value
            // other than center or bottom keeps top.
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
            // Rules from an earlier update are cleared first, so a new side replaces the old one.
            removeAlignmentRules(layoutParams);
            layoutParams.addRule(horizontalRule);
            layoutParams.addRule(verticalRule);

            // Offsets become raw pixel margins without density scaling, and each defaults to 0.
            int offsetLeft = DataUtil.getIntValue(data, "offsetLeft", 0);
            int offsetBottom = DataUtil.getIntValue(data, "offsetBottom", 0);
            int offsetRight = DataUtil.getIntValue(data, "offsetRight", 0);
            int offsetTop = DataUtil.getIntValue(data, "offsetTop", 0);
            layoutParams.leftMargin = offsetLeft;
            layoutParams.bottomMargin = offsetBottom;
            layoutParams.rightMargin = offsetRight;
            layoutParams.topMargin = offsetTop;
            setLayoutParams(layoutParams);
        }
    }

    /**
     * The runtime class name serves as the watermark's name.
     */
    @Override
    public String getWaterMarkName() {
        return this.getClass().getName();
    }

    @Override
    public void initWaterMark() {

    }

    /**
     * This view itself is the panel, so the image and its border move together.
     */
    @Override
    protected View getWaterMarkPanelView() {
        return this;
    }

    @Override
    protected void updateLayout() {

    }

    /**
     * Returning true asks the base class to move this watermark when the screen rotates.
     */
    @Override
    protected boolean isMoveWhenRotate() {
        return true;
    }
}
