/*
 * Static helpers that attach a watermark view to its host layout and detach it, stopping the
 * view's sensor before removal.
 */
package io.dcloud.uniplugin.view.watermark;

import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class WaterMarkUtil {

    public static BaseWaterMark baseView;

    public static void removeAllChildView(RelativeLayout waterMarkLayout){
        if(waterMarkLayout!=null && waterMarkLayout.getChildCount()>0){
            View waterMarkView = waterMarkLayout.getChildAt(0);
            // Only the first child is destroyed; any other children are just removed.
            if(waterMarkView instanceof BaseWaterMark){
                ((BaseWaterMark) waterMarkView).destroyWaterMark();
            }
            waterMarkLayout.removeAllViews();
        }
    }

    public static void addViewToSurfaceView(RelativeLayout waterMarkLayout, BaseWaterMark waterView){
        if(waterView!=null){
            waterMarkLayout.addView(waterView);
        }else{
            UniLogUtils.e("添加子视图失败！");
        }
    }
}
