/*
 * Renders a watermark View into ARGB_8888 bitmaps and draws those bitmaps over photos or video
 * frames. Sizes come from the static App.saveWidth, App.saveHeight and App.previewHeight fields
 * unless the caller passes them, so those fields must be set before the size-less variants run.
 * mergeWaterMark2Photo renders the view through the sized viewToBitmap at the photo's own
 * dimensions and paints the result at the origin. The class keeps no state of its own.
 */
package io.dcloud.uniplugin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.App;

public class ImageUtil {

    public interface OnBitmapCapturedListener {
        void onBitmapCaptured(Bitmap bitmap);
    }

    /**
     * Draws onto imageBitmap in place, so the photo bitmap must be mutable for the Canvas to
     * accept it. Null input returns silently with the photo untouched.
     */
    public static void mergeWaterMark2Photo(Bitmap imageBitmap,View waterMarkView){
        if (imageBitmap == null  || waterMarkView == null )
            return;

        Canvas canvas = new Canvas(imageBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        Bitmap overlayBitmap  = viewToBitmap(waterMarkView,imageBitmap.getWidth(),imageBitmap.getHeight()); // 你的水印View转换为的Bitmap
        canvas.drawBitmap(overlayBitmap, 0, 0, paint);


        if (!overlayBitmap.isRecycled()) {
            // The overlay is a temporary full-photo-size bitmap, so it is released right after
            // drawing to free its memory.
            overlayBitmap.recycle();
        }
    }

    /**
     * Draws the view at App.saveWidth x App.saveHeight and crops when cacheHeight differs.
     * Example: save 1080x1920 and cache 1080x1800 gives diff 120, so rows 120..1919 are kept as a
     * 1080x1800 bitmap. A taller cacheHeight gives diff 0 and the crop is clamped to the save
     * height.
     */
    public static Bitmap viewToBitmapWithSize(View view,int cacheWidth,int cacheHeight){
        int targetWidth = App.saveWidth;
        int targetHeight = App.saveHeight;
        Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        canvas.setBitmap(null);

        if (cacheHeight != targetHeight) {
            int diff = 0;
            if (targetHeight > cacheHeight) {
                diff = targetHeight - cacheHeight;
            }
            UniLogUtils.e("差值：" + diff + "--->" + cacheHeight + ":" + cacheWidth + " --->" + bitmap.getHeight() + ":" + bitmap.getWidth());
            UniLogUtils.e("对比值差值：" + Math.min(cacheWidth,targetWidth) + ":" + Math.min(cacheHeight,targetHeight));
            return Bitmap.createBitmap(bitmap,0,diff,Math.min(cacheWidth,targetWidth),Math.min(cacheHeight,targetHeight));
        }
        return bitmap;
    }

    /**
     * Prefers the App save size and falls back to the view's laid-out size only when a save
     * dimension is 0 or negative.
     */
    public static Bitmap viewToBitmap(View view,float heightSize){
        int width = App.saveWidth > 0 ? App.saveWidth : view.getWidth();
        int height = App.saveHeight > 0 ? App.saveHeight : view.getHeight();
        return viewToBitmap(view,width,height);
    }

    public static Bitmap viewToBitmap(View view,int width,int height) {
        // 空值检查
        if (view == null) {
            // 返回 1x1 透明图像作为降级方案
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        // 尺寸验证
        if (width <= 0 || height <= 0) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        // 确保视图已测量和布局
        // 获取视图当前尺寸
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        // 如果视图尚未布局或尺寸为0，进行测量和布局
        if (viewWidth <= 0 || viewHeight <= 0) {
            // 测量视图尺寸
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            );
            // 布局视图
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // 更新尺寸
            viewWidth = view.getMeasuredWidth();
            viewHeight = view.getMeasuredHeight();
        }

        // 创建目标尺寸的 Bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // 创建 Canvas 并计算缩放
        Canvas canvas = new Canvas(bitmap);

        // 计算缩放因子
        float scaleX = (float) width / Math.max(1, viewWidth);
        // The Math.max(1, ...) guard prevents division by zero if measuring still yields 0.
        // Example: a 540x960 view drawn into 1080x1920 gets scale 2.0 on both axes.
        float scaleY = (float) height / Math.max(1, viewHeight);

        // 应用缩放变换并绘制
        canvas.save();
        canvas.scale(scaleX, scaleY);
        view.draw(canvas);
        // save and restore keep the scale confined to this single draw call.
        canvas.restore();

        // 清理 Canvas
        canvas.setBitmap(null);

        return bitmap;
    }

    /**
     * Draws the view at the full save size, then scales it down uniformly when saveWidth exceeds
     * App.previewHeight. Example: saveWidth 1440 and previewHeight 1080 give scale 0.75, so the
     * result is 1080 wide and 0.75 times saveHeight high.
     */
    public static Bitmap viewToBitmap4Video(View view){
        int width = App.saveWidth;

        Bitmap bitmap = Bitmap.createBitmap(width, App.saveHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        canvas.setBitmap(null);

        if (width > App.previewHeight ) {
            float scale = App.previewHeight * 1.0f / width;

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    public static int dp2px(Context context, float dpVal) {
        // The +0.5 rounds positive results to the nearest pixel. Example: 10.2dp at density 3
        // gives 30.6 + 0.5 = 31.1, which truncates to 31.
        return (int)(dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
