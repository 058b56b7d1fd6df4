/*
 * Static helpers for a camera feature. They read string options, turn file or content Uris into
 * local paths, and choose preview and picture sizes from legacy android.hardware.Camera
 * parameters. They also build a center-crop Matrix and do small geometry and alpha conversions.
 * getOptimalSizeByBest runs three filtering passes over the supported preview sizes before
 * delegating to the private getOptimalSize. The remaining methods are independent, and the class
 * holds no shared state.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.MediaStore;

import com.blankj.utilcode.util.LogUtils;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Utils {
    /**
     * A missing key or a null value yields an empty string. A value of any other type fails the
     * String cast with ClassCastException.
     */
    public static String getValueByKey(Map<String, Object> options, String key) {
        Object obj = options.get(key);
        if (obj == null) return "";
        return (String) obj;
    }

    /**
     * file: URIs map straight to their path. content: URIs are copied into the external cache
     * directory, and the absolute path of that copy is returned; null when nothing was copied.
     */
    public static String uriToFileApiQ(Context context, Uri uri) {
        File file = null;
        //android10以上转换
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //把文件复制到沙盒目录
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                if (displayName != null) {
                    // getName strips any directory components the provider puts in the display
                    // name, keeping the copy inside the cache directory.
                    displayName = new File(displayName).getName();
                }

                try (InputStream is = contentResolver.openInputStream(uri)) {
                    // The prefix (random + 1) * 1000, rounded, lies between 1000 and 2000. It
                    // lowers the chance that two copies with the same display name overwrite each
                    // other.
                    File cache = new File(context.getExternalCacheDir().getAbsolutePath(), Math.round((Math.random() + 1) * 1000) + displayName);
                    try (FileOutputStream fos = new FileOutputStream(cache)) {
                        FileUtils.copy(is, fos);
                    }
                    file = cache;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();

        }
        // For a scheme other than file/content, an empty cursor or a failed copy, file stays null
        // and null is returned.
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Picks a preview size of at least 1000 px width for the requested width/height. Example:
     * 1920x1080 is ratio 1.778, so 1280x720 (1.778) matches in the first pass while 1440x1080
     * (1.333) does not.
     */
    public static Camera.Size getOptimalSizeByBest(Camera.Parameters param, int width, int height) {
        double ASPECT_TOLERANCE = 0.1;

        List<Camera.Size> reversedSizes = param.getSupportedPreviewSizes();
        // The first two passes walk the supported list in reversed order, so the first qualifying
        // entry in that order is returned.
        Collections.reverse(reversedSizes);

        float wh_scale = (float) (width * 1.0 / height);

        for (Camera.Size size : reversedSizes) {
            if (size.width < 1000) {
                continue;
            }
            float sizeScale = (float) (size.width * 1.0 / size.height);
            boolean isScaleOk = Math.abs(wh_scale - sizeScale) < ASPECT_TOLERANCE;
            if (isScaleOk) {
                return size;
            }
        }

        // This second pass relaxes the tolerance to 0.15 and makes the bound inclusive, accepting
        // sizes that narrowly missed the first pass.
        ASPECT_TOLERANCE = 0.15;
        for (Camera.Size size : reversedSizes) {
            if (size.width < 1000) {
                continue;
            }
            float sizeScale = (float) (size.width * 1.0 / size.height);
            boolean isScaleOk = Math.abs(wh_scale - sizeScale) <= ASPECT_TOLERANCE;
            if (isScaleOk) {
                return size;
            }
        }

        // The third pass accepts a size within 20 px of the request on both axes, whatever its
        // ratio.
        List<Camera.Size> sizes = param.getSupportedPreviewSizes();

        for (Camera.Size size : sizes) {
            if (size.width < 1000) {
                continue;
            }
            int pw = size.width;
            int ph = size.height;
            int err = 20;
            if (Math.abs(width - pw) < err && Math.abs(height - ph) < err) {
                return size;
            }
        }

        return getOptimalSize(sizes, width, height);
    }

    /**
     * Compares each size's width/height against h/w, which is the inverse of the w/h the caller
     * passes. Among matches, it keeps the size whose height is closest to h. Example: w=1080,
     * h=1920 gives 1.778, so landscape 1920x1080 (1.778) qualifies and beats 1280x720 on height
     * distance. An empty list returns null.
     */
    private static Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;

        Camera.Size optimalSize = null;
        // Start with max value and refine as we iterate over available preview sizes. This is the
        // minimum difference between view and camera height.
        double minDiff = Double.MAX_VALUE;

        // Target view height
        double targetHeight = h;
        double wh_scale = h * 1.0 / w;

        // Try to find a preview size that matches aspect ratio and has the same size as the view.
        for (Camera.Size size : sizes) {
            double sizeScale = size.width * 1.0 / size.height;
            if (Math.abs(sizeScale - wh_scale) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Without any ratio match, the second loop simply takes the height closest to h.
        if (optimalSize == null) {
            // Cannot find the one match the aspect ratio, ignore the requirement
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Builds a center-crop transform that stretches the canvas axis whose aspect ratio is too
     * small and shifts it back so the centers coincide. Example: canvas 1000x1000 (1.0) and
     * surface 2000x1000 (2.0) give xScale 2 and xOffset 1000*(1-2)/2 = -500.
     */
    public static Matrix calculateSurfaceHolderTransform
            (int canvasWidth, int canvasHeight, int surfaceWidth, int surfaceHeight) {
        float xScale = 1;
        float yScale = 1;
        float xOffset = 0;
        float yOffset = 0;
        float surfaceAspectRatio = (float) surfaceWidth / surfaceHeight;
        final float canvasAspectRatio = (float) canvasWidth / canvasHeight;
        if (canvasAspectRatio < surfaceAspectRatio) {
            xScale = surfaceAspectRatio / canvasAspectRatio;
            xOffset = canvasWidth * (1 - xScale) / 2f;
        } else {
            yScale = canvasAspectRatio / surfaceAspectRatio;
            yOffset = canvasHeight * (1 - yScale) / 2f;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(xScale, yScale);
        matrix.postTranslate(xOffset, yOffset);
        return matrix;
    }

    /**
     * In "max" mode, the largest-area size narrower than 7000 px is returned at once. Otherwise
     * sizes are filtered by a width band for the quality level, and the candidate closest to the
     * screen's aspect ratio is chosen. Ratios within 0.01 of each other are decided by the smaller
     * Euclidean distance between the size's width and height and the screen's.
     */
    public static Camera.Size getOptimalPictureSize(Camera.Parameters param, int screenWidth, int screenHeight, String quality) {
        List<Camera.Size> sizes = param.getSupportedPictureSizes();

        // 获取设备最大支持的分辨率用于选择
        Camera.Size maxSizeForMaxQuality = null;
        int maxWidth = 0;
        int maxHeight = 0;

        LogUtils.e("最佳照片质量=" + quality);

        // 如果是Max质量，直接尝试获取设备支持的最大分辨率
        if ("max".equals(quality)) {
            for (Camera.Size size : sizes) {
                int currentArea = size.width * size.height;
                // Comparing area against maxWidth*maxHeight picks the largest pixel count.
                // Example: 4000x3000 (12M) beats 4608x2592 (about 11.9M) even though it is
                // narrower.
                if (currentArea > maxWidth * maxHeight && size.width < 7000) {
                    maxWidth = size.width;
                    maxHeight = size.height;
                    maxSizeForMaxQuality = size;
                }
            }

            // 如果找到了最大分辨率，直接返回
            if (maxSizeForMaxQuality != null) {
                UniLogUtils.e("Max质量模式：选择最大分辨率 " + maxWidth + "x" + maxHeight + " (" + (maxWidth * maxHeight) + " 像素)");
                return maxSizeForMaxQuality;
            }
        }

        // 计算目标屏幕宽高比
        double targetRatio = (double) screenWidth / screenHeight;

        List<Camera.Size> candidateSizes = new ArrayList<>();

        for (Camera.Size size : sizes) {
            boolean isQualified = false;

            // Width bands: min below 1300, low 1300-1999, medium 2000-3499, high 3500-4999, max
            // 5000 and up. Any other value falls back to the low band, so 1920x1080 qualifies for
            // "low" and unknown qualities. The max band is reached only when no size under 7000 px
            // wide exists.
            if ("min".equals(quality)) {
                // 最小画质：仅保留最小的画质
                isQualified = size.width < 1300;
            } else if ("low".equals(quality)) {
                isQualified = size.width >= 1300 && size.width < 2000;
            } else if ("medium".equals(quality)) {
                isQualified = size.width >= 2000 && size.width < 3500;
            } else if ("high".equals(quality)) {
                isQualified = size.width >= 3500 && size.width < 5000;
            } else if ("max".equals(quality)) {
                // Max质量：仅保留宽度不小于5000的分辨率
                isQualified = size.width >= 5000;
            } else {
                isQualified = size.width >= 1300 && size.width < 2000;
            }

            if (isQualified) {
                candidateSizes.add(size);
            }
        }

        // 如果质量过滤后没有合适的尺寸，使用原列表
        if (candidateSizes.isEmpty()) {
            UniLogUtils.e("质量过滤后无分辨率，使用全部分辨率");
            // When no size falls in the band, the whole supported list is searched instead, so the
            // ratio search always has candidates when the camera reports any size.
            candidateSizes = sizes;
        }

        // 查找最接近屏幕宽高比的尺寸
        Camera.Size bestSize = null;
        double bestRatioDiff = Double.MAX_VALUE;
        double bestAreaDiff = Double.MAX_VALUE;

        for (Camera.Size size : candidateSizes) {
            double ratio = (double) size.width / size.height;
            double ratioDiff = Math.abs(ratio - targetRatio);

            // 计算尺寸差异
            double areaDiff = Math.sqrt(Math.pow(size.width - screenWidth, 2) +
                    Math.pow(size.height - screenHeight, 2));

            // 优先选择宽高比最接近的
            if (bestSize == null) {
                bestSize = size;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            } else {
                // 优先选择宽高比差异在0.01以内的
                if (ratioDiff < bestRatioDiff - 0.01) {
                    bestSize = size;
                    bestRatioDiff = ratioDiff;
                    bestAreaDiff = areaDiff;
                }
                // 宽高比差异相近时，选择尺寸更接近屏幕的
                else if (Math.abs(ratioDiff - bestRatioDiff) <= 0.01) {
                    if (areaDiff < bestAreaDiff) {
                        bestSize = size;
                        bestRatioDiff = ratioDiff;
                        bestAreaDiff = areaDiff;
                    }
                }
            }
        }

        // 备选方案：按质量优先选择
        if (bestSize == null) {
            UniLogUtils.e("未找到合适宽高比，按质量优先级选择");

            if ("low".equals(quality)) {
                // 低质量优先：选择最小的
                int bestArea = Integer.MAX_VALUE;
                for (Camera.Size size : candidateSizes) {
                    int area = size.width * size.height;
                    if (area < bestArea) {
                        bestSize = size;
                        bestArea = area;
                    }
                }
            } else if ("high".equals(quality)) {
                // 高质量优先：选择最大的
                int bestArea = 0;
                for (Camera.Size size : candidateSizes) {
                    int area = size.width * size.height;
                    if (area > bestArea) {
                        bestSize = size;
                        bestArea = area;
                    }
                }
            } else {
                // 中等质量：选择接近屏幕尺寸的
                double minDiff = Double.MAX_VALUE;
                double screenArea = screenWidth * screenHeight;
                for (Camera.Size size : candidateSizes) {
                    double areaDiff = Math.abs(size.width * size.height - screenArea);
                    if (areaDiff < minDiff) {
                        bestSize = size;
                        minDiff = areaDiff;
                    }
                }
            }
        }

        // 最终保底方案
        if (bestSize == null && !sizes.isEmpty()) {
            bestSize = sizes.get(0);
            UniLogUtils.e("使用保底分辨率：" + bestSize.width + ":" + bestSize.height);
        }

        // 打印调试信息
        if (bestSize != null) {
            LogUtils.e("最终选定分辨率: " + bestSize.width + ":" + bestSize.height +
                    ", 宽高比差异: " + String.format("%.4f", Math.abs((double) bestSize.width / bestSize.height - targetRatio)));
        }

        // Returns null only when the camera reports no supported picture sizes.
        return bestSize;
    }

    /**
     * Euclidean distance between the two points. Example: (0,0) to (3,4) gives 5.
     */
    public static double spacing(float x1, float y1, float x2, float y2) {
        double x = x2 - x1;
        double y = y2 - y1;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Returns atan(y/x) in degrees, in the range -90 to 90. Example: (1,1) gives 45. With x = 0,
     * float division gives ±Infinity, so the result is ±90 for nonzero y and NaN for y = 0.
     */
    public static float degree(float x, float y) {
        return (float) (Math.atan(y / x) * 180 / Math.PI);
    }

    public static float angleBetweenPoints(float ax, float ay, float bx, float by) {
        // atan2 receives the x difference first, so the angle is measured from the y axis, then
        // offset by 90 and negated. Example: a=(0,0), b=(0,1) gives -(0+90) = -90, and b=(1,0)
        // gives -(90+90) = -180.
        return (float) -(Math.atan2(bx - ax, by - ay) * 180 / Math.PI + 90);
    }

    /**
     * Maps a 0..100 progress to alpha inversely: 0 gives 255, 50 gives 127.5 truncated to 127, and
     * 100 gives 0. Progress above 100 yields a negative value.
     */
    public static int getAlphaValue255(int progressAlpha) { //seekBar --> alphaValue
        return (int) (255f - progressAlpha * 2.55f);
    }


}
