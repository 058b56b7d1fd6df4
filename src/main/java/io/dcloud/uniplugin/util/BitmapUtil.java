package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class BitmapUtil {

    /**
     * Returns a copy of the bitmap with each flagged corner (flag above 0) rounded by corner px,
     * drawn at the 0–100 transparency alpha the views use. A null bitmap gives null.
     */
    public static Bitmap fillet(Bitmap bitmap, int corner, int leftTop, int rightTop, int rightBottom, int leftBottom, int alpha) {
        // The corner flags, the alpha and the rounding radius are applied only to a non-null
        // bitmap.
        if (bitmap == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // A flag of 0 or less leaves that corner square.
        float lt = leftTop > 0 ? corner : 0;
        float rt = rightTop > 0 ? corner : 0;
        float rb = rightBottom > 0 ? corner : 0;
        float lb = leftBottom > 0 ? corner : 0;
        Path path = new Path();
        // The radii are x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
        path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new float[]{lt, lt, rt, rt, rb, rb, lb, lb}, Path.Direction.CW);
        Canvas canvas = new Canvas(result);
        canvas.clipPath(path);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The 0–100 alpha is converted to the 0–255 range Paint takes.
        paint.setAlpha(Utils.getAlphaValue255(alpha));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
