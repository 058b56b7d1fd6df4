/*
 * Renders a text tag watermark: updateData reads text, colors, border, font size, corner radius
 * and offsets from a map and applies them to one TextView with a rounded background drawable. It
 * then sizes this view to wrap its content. Instances are made directly with the constructor and
 * share no static state.
 */
package io.dcloud.uniplugin.view.watermark.tag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.camera.R;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Map;

public class WaterMark4Tag extends BaseWaterMark implements WaterMarkCallBack{
    private TextView textTag;
    private FrameLayout mWaterMarkLayout;

    public WaterMark4Tag(Context context){
        super(context);
        View waterMarkPanel = LayoutInflater.from(context).inflate(R.layout.layout_water_mark_tag, null);
        addView(waterMarkPanel);
        textTag = findViewById(R.id.txtTag);
        mWaterMarkLayout = findViewById(R.id.mWaterMarkLayout);
    }

    @Override
    protected View getWaterMarkPanelView(){
        // Only the text view is the panel here, not the whole view as in the table.
        return textTag;
    }

    public  void updateData(Map<String,Object> data){
        if(mWaterMarkLayout == null) {
            return;
        }

        // An empty string means "not given". The checks below then skip that color, leaving the
        // drawable's or TextView's own default.
        String text = DataUtil.getStringValue(data,"text","");
        String textColor = DataUtil.getStringValue(data,"textColor","");
        String textAlign = DataUtil.getStringValue(data,"textAlign", "center");
        String bgColor = DataUtil.getStringValue(data,"bgColor","");
        String borderColor = DataUtil.getStringValue(data,"borderColor","");
        int borderWidth = DataUtil.getIntValue(data,"borderWidth", 0);
        int bold = DataUtil.getIntValue(data,"bold", 0);
        int fontSize = DataUtil.getIntValue(data,"fontSize", 30);
        int x = DataUtil.getIntValue(data,"x", 0);
        int y = DataUtil.getIntValue(data,"y", 0);
        // Alpha defaults to 255 here, while the table's defaults to 0. Both go through
        // Utils.getAlphaValue255.
        int alpha = DataUtil.getIntValue(data,"alpha", 255);
        // Radius is scaled by density. borderWidth, x and y stay raw pixels.
        int radius = (int)(DataUtil.getIntValue(data,"radius", 0) * density);

        textTag.getPaint().setFakeBoldText(bold > 0);
        textTag.setTextSize(fontSize);
        // The text is parsed as HTML, so simple markup in it is rendered as styling.
        textTag.setText(Html.fromHtml(text));
        GradientDrawable paintBg = new GradientDrawable();
        if(!"".equals(bgColor)) {
            paintBg.setColor(Color.parseColor(bgColor));
        }
        paintBg.setAlpha(Utils.getAlphaValue255(alpha));
        // All four corners get the same radius.
        paintBg.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        if(!"".equals(borderColor)) {
            paintBg.setStroke(borderWidth, Color.parseColor(borderColor));
        }
        if("center".equals(textAlign)) {
            textTag.setGravity(Gravity.CENTER);
        } else {
            // Any value other than "center" or "right" aligns left, whereas the table centers
            // unknown values.
            textTag.setGravity("right".equals(textAlign) ? Gravity.RIGHT : Gravity.LEFT);
        }
        textTag.setBackground(paintBg);
        if(!"".equals(textColor)) {
            textTag.setTextColor(Color.parseColor(textColor));
        }

        // New params are created on each call, and x and y become the tag's left and top margins
        // inside the FrameLayout.
        FrameLayout.LayoutParams textTagParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textTagParams.leftMargin = x;
        textTagParams.topMargin = y;
        textTag.setLayoutParams(textTagParams);

        // This view must already carry RelativeLayout params. Unlike the table, no alignment rules
        // are set here.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);

    }

    public String getWaterMarkName(){
        return this.getClass().getName();
    }

    public void initWaterMark()
    {
    }

    @Override
    protected boolean isMoveWhenRotate() {
        return false;
    }

    @Override
    protected  void  updateLayout(){
    }
}
