/*
 * LinearLayout base that turns the panel from getWaterMarkPanelView a quarter turn either way as
 * the device tilts. It places the panel by explicit translation against App.windowWidth rather
 * than by layout rules, and logs each reading.
 */
package io.dcloud.uniplugin.view.watermark;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.LinearLayout;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.App;

/**
 * LinearLayout variant without throttling or buckets. The orientation listener is created and
 * enabled with the view, and destroyWaterMark disables it.
 */
public abstract class BaseWaterMarkLinearLayout extends LinearLayout {

    private MyOrientationEventListener orientationListener;

    public BaseWaterMarkLinearLayout(Context context) {
        super(context);
        orientationListener = new MyOrientationEventListener(context);
        orientationListener.enable();
    }

    // 获取需要随方向旋转的最外层View
    protected abstract View getWaterMarkPanelView();

    public void destroyWaterMark(){
        if(orientationListener!=null){
            orientationListener.disable();
            orientationListener = null;
        }
    }
    
    // 重力旋转传感器
    private class MyOrientationEventListener extends OrientationEventListener {
        Context mContext;

        public MyOrientationEventListener(Context context) {
            super(context);
            this.mContext = context;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            final View panelView = getWaterMarkPanelView();
            if(panelView ==null){
                return;
            }

            if (orientation >= 50 && orientation <= 145) { // 左边为上(看拍摄画面时)，逆时针旋转90度
                UniLogUtils.e("转移角度：50 - 145");

                int width = panelView.getWidth();
                int height = panelView.getHeight();

                int paddingRight = UniViewUtils.dip2px(10);
                // The panel is pushed right, to the window width minus twice the 10 dp padding.
                // With windowWidth 1080, padding 30 px, width 300 and height 100, panelLeft is 720
                // and the integer offset -100, giving translationX 820 and translationY -100.
                int panelLeft = App.windowWidth - paddingRight * 2 - width;
                int offset = (height - width)/ 2;

                panelView.setTranslationX(panelLeft - offset);
                panelView.setTranslationY(offset);

                panelView.setRotation(270);
            } else if (orientation >= 200 && orientation <= 300) { // 左边为下(看拍摄画面时)，顺时针旋转90度
                UniLogUtils.e("转移角度：200 - 300");

                int width = panelView.getWidth();
                int height = panelView.getHeight();

                // The same integer offset goes on both axes; an odd difference such as -101
                // truncates toward zero to -50.
                int offset = (height - width)/ 2;

                panelView.setTranslationX(offset);
                panelView.setTranslationY(offset);

                panelView.setRotation(90);
            } else { // 其它角度保持竖屏
                UniLogUtils.e("转移角度：其他角度");

                // Reached for 0–49, 146–199, 301–359 and the unknown reading -1, so an unknown
                // reading also snaps the panel upright.
                panelView.setRotation(0);
                panelView.setTranslationX(0f);
                panelView.setTranslationY(0f);
            }
        }
    }

}
