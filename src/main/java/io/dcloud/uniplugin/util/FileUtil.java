/*
 * Writes Bitmaps to JPEG files and publishes video files to shared media storage on Android.
 * Images go one of three ways: a direct FileOutputStream to the path BaseCamera.getFullPath gives;
 * a variant gated on the public DCIM directory for releases below API 29, which can also start a
 * media scan; or, on API 29 and above, a MediaStore row under Pictures whose content Uri is then
 * written to. The quality variants pass the caller's quality to Bitmap.compress, while the
 * lossless optimized variants clamp it into 92..100 first. Video helpers broadcast or scan on old
 * releases, or insert a MediaStore video row and copy the bytes into it. Failures are logged and
 * turned into null, an empty string, false or the caller's own path, depending on the method.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.BaseCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Holds only static helpers with no fields, so no call depends on an earlier one.
 */
public class FileUtil {

    /**
     * Writes the bitmap as JPEG at quality 100 to the path from BaseCamera.getFullPath(3) and
     * returns its absolute path once flush finishes without an IOException; on an IOException it
     * returns null.
     */
    public static String saveSandBoxRand(Bitmap bitmap) {
        FileOutputStream fileOutputStream = null;
        try {
            // No directory is created here, so if the parent of this path is missing the
            // FileOutputStream constructor throws FileNotFoundException, which the IOException
            // handler turns into null.
            File file = new File(BaseCamera.getFullPath(3));
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            UniLogUtils.e("图片保存失败：" + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 以JPEG格式直接存入沙箱
     */
    public static String saveSandBox(Bitmap bitmap) {
        // Same steps as saveSandBoxRand, but the target comes from BaseCamera.getFullPath(1).
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(BaseCamera.getFullPath(1));
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            UniLogUtils.e("图片保存失败：" + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 沙盒中存入高质量图片文件
     *
     * @param bitmap  图片
     * @param quality 压缩质量
     * @return 保存后的文件绝对路径，失败返回 null
     */
    public static String saveSandBoxHighQuality(Bitmap bitmap, int quality) {
        // Unlike the other sandbox writers, this one checks every step (parent directory, the
        // compress result, file existence and a non-zero length) and maps each failure to null.
        FileOutputStream fileOutputStream = null;
        try {
            // A null or recycled bitmap is turned away before any file is opened, so no empty file
            // is left behind for that case.
            if (bitmap != null && !bitmap.isRecycled()) {
                File file = new File(BaseCamera.getFullPath(1));
                File parentDir = file.getParentFile();
                // mkdirs can return false when the directory already exists by the time it runs,
                // so failure is declared only when the directory is still absent afterwards.
                if (parentDir != null && !parentDir.exists()) {
                    boolean created = parentDir.mkdirs();
                    UniLogUtils.e("Creating parent dir: " + parentDir.getAbsolutePath() + " result=" + created);
                    if (!created && !parentDir.exists()) {
                        UniLogUtils.e("图片保存失败：Failed to create directory: " + parentDir.getAbsolutePath());
                        return null;
                    }
                }
                UniLogUtils.e("Saving image to: " + file.getAbsolutePath() + " quality=" + quality + " bitmap=" + bitmap.getWidth() + "×" + bitmap.getHeight());
                fileOutputStream = new FileOutputStream(file);
                
                // 使用指定质量进行压缩
                boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                // A false result from compress means the encoder did not finish, so the path is
                // not returned.
                if (!success) {
                    UniLogUtils.e("图片保存失败：bitmap.compress() returned false");
                    return null;
                }
                
                // The stream is closed here, not in finally, so that all bytes are on disk before
                // the existence and length checks below read the file.
                fileOutputStream.flush();
                fileOutputStream.close();
                fileOutputStream = null; // 防止被 finally 块关闭
                
                // 验证文件是否创建成功
                if (!file.exists()) {
                    UniLogUtils.e("图片保存失败：File does not exist after write: " + file.getAbsolutePath());
                    return null;
                }
                
                long fileSize = file.length();
                // A zero-length file counts as a failed save even though no exception was thrown.
                if (fileSize == 0) {
                    UniLogUtils.e("图片保存失败：File is empty after write: " + file.getAbsolutePath());
                    return null;
                }
                
                UniLogUtils.e("Image saved successfully: " + file.getAbsolutePath() + " size=" + fileSize + " exists=" + file.exists());
                return file.getAbsolutePath();
            } else {
                UniLogUtils.e("图片保存失败：bitmap is null or recycled");
                return null;
            }
        } catch (IOException e) {
            UniLogUtils.e("图片保存失败：" + e.toString());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            UniLogUtils.e("图片保存失败(unexpected)：" + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves into the app's external files subdirectory "img" under name + fix, for example name
     * "photo" and fix ".jpg" give img/photo.jpg. It returns the absolute path, or an empty string
     * (not null) when the directory cannot be made or writing throws an IOException.
     */
    public static String save2SandboxSimple(Context context, String name, Bitmap pBitmap, String fix) {
        FileOutputStream outputStream = null;
        try {
            UniLogUtils.e("开始图片保存：");
            File file = context.getExternalFilesDir("img");
            // mkdir creates only the last path level; the directory is reused when it already
            // exists.
            if (file.exists() || file.mkdir()) {
                File fileImg = new File(file, name + fix);
                outputStream = new FileOutputStream(fileImg);
                UniLogUtils.e("开始图片保存2：");
                // Quality 100 is the top of the 0..100 range Bitmap.compress accepts.
                pBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                return fileImg.getAbsolutePath();
            } else {
                return "";
            }
        } catch (IOException e) {
            UniLogUtils.e("保存失败：" + e.toString());
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after the IOException handler runs.
        return "";
    }

    /**
     * 安卓Q版本存入图片文件
     */
    public static String saveFileOnAndroidQ(Context context, String path, String fileName, Bitmap pBitmap, boolean isNoCompress) {
        // MediaStore RELATIVE_PATH exists from API 29 on, so older releases get an empty string
        // and nothing is written.
        if (Build.VERSION.SDK_INT < 29) {
            return "";
        }
        UniLogUtils.e("准备写入存储Q系统");
        // The result starts as the caller's path, so a failed insert or write returns that path
        // unchanged.
        String savedPath = path;
        String savedImgPath = Environment.DIRECTORY_PICTURES;

        ContentValues values = new ContentValues();
        // The fixed TITLE value is stored with every image this method inserts.
        values.put(MediaStore.Images.Media.TITLE, "示例公司");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);

        // DATE_TAKEN is stored in milliseconds, whereas insertVideo writes DATE_ADDED in seconds.
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, savedImgPath);
        // The insert creates the MediaStore row before any bytes exist; a null Uri means the
        // provider refused it, and the else branch below only logs that.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        UniLogUtils.e("开始写入存储" + (uri == null));
        OutputStream outputStream = null;
        try {
            if (uri != null) {
                outputStream = context.getContentResolver().openOutputStream(uri);
                pBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                // On success the result becomes whatever Utils.uriToFileApiQ returns for the new
                // content Uri.
                savedPath = Utils.uriToFileApiQ(context, uri);
            } else {
                UniLogUtils.e("保存文件添加失败！！！");
            }
        } catch (IOException e) {
            UniLogUtils.e("写入存储失败");
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns either that converted value or the incoming path.
        return savedPath;
    }

    public static void scanMediaFile(Context context, String videoPath) {
        MediaScannerConnection.scanFile(context,
                new String[]{
                        videoPath//扫描的文件路径
                },
                new String[]{"video/*"},//mime type，如果为null会自动推导
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        UniLogUtils.e("视频文件路径扫描完成：" + path);
                    }
                });
    }

    /**
     * 低端版本存入图片文件
     */
    public static String saveFileUnderAndroidQ(Context context, Bitmap bitmap, String fileName, String bookName, String savedPath, boolean notifyScan) {
        // The target file comes from BaseCamera.getFullPath(1), while the DCIM directory checked
        // below only decides whether writing is attempted at all; fileName and bookName are not
        // read.
        FileOutputStream outputStream = null;
        try {
            // If the public DCIM directory neither exists nor can be created, nothing is written
            // and the incoming savedPath comes back as it was.
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (file.exists() || file.mkdir()) {
                //文件路径，文件名
                File fileImg = new File(BaseCamera.getFullPath(1));
                outputStream = new FileOutputStream(fileImg);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                // savedPath is replaced only after a successful flush, so an IOException before
                // this line leaves the caller's value in place.
                savedPath = fileImg.getAbsolutePath();

                UniLogUtils.e("获取到图片保存地址：" + savedPath);

                // The scan runs asynchronously; the method returns before the listener fires, so a
                // caller cannot assume the gallery has already indexed the file.
                if (notifyScan) {
                    MediaScannerConnection.scanFile(context, new String[]{savedPath}, new String[]{"image/jpeg", "image/jpg", "image/png"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    UniLogUtils.e("开始保存 扫描文件ExternalStorage" + path + ":");
                                    Log.i("保存ExternalStorage", "-> uri=" + uri);
                                }
                            });
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns the new absolute path on success, or the caller's savedPath otherwise.
        return savedPath;
    }

    /**
     * 低端版本存入图片文件 - 高质量模式
     */
    public static String saveFileUnderAndroidQHighQuality(Context context, Bitmap bitmap, String fileName, String bookName, String savedPath, boolean notifyScan, int quality) {
        // Same flow as saveFileUnderAndroidQ, but the caller's quality goes to Bitmap.compress,
        // which throws IllegalArgumentException for values outside 0..100; that exception is not
        // an IOException and leaves this method.
        FileOutputStream outputStream = null;
        try {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (file.exists() || file.mkdir()) {
                //文件路径，文件名
                File fileImg = new File(BaseCamera.getFullPath(1));
                outputStream = new FileOutputStream(fileImg);

                //使用指定质量压缩图片
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
                savedPath = fileImg.getAbsolutePath();

                UniLogUtils.e("获取到图片保存地址：" + savedPath);

                if (notifyScan) {
                    MediaScannerConnection.scanFile(context, new String[]{savedPath}, new String[]{"image/jpeg", "image/jpg", "image/png"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    UniLogUtils.e("开始保存 扫描文件ExternalStorage" + path + ":");
                                    Log.i("保存ExternalStorage", "-> uri=" + uri);
                                }
                            });
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return savedPath;
    }

    /**
     * Below API 29 it broadcasts a media scan for the file and returns null. From API 29 it
     * inserts a video row through insertVideo, streams the file into it and returns that row's
     * Uri.
     */
    public static Uri copyFile(Context context, String path) {
        Uri newUri = null;
        if (Build.VERSION.SDK_INT < 29) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(path));
            intent.setData(uri);
            context.sendBroadcast(intent);
        } else {
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                // newUri is assigned before copying starts, so if the copy later fails the
                // inserted Uri is still returned; only a failed or throwing insert leaves it null.
                newUri = insertVideo(context, path);
                AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(newUri, "w");
                // A null descriptor skips the copy, and the row is returned without content.
                if (afd != null) {
                    inputStream = new FileInputStream(path);
                    outputStream = afd.createOutputStream();
                    // The file is copied in 1024-byte chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    // These closes cover the normal path; the finally block closes both streams
                    // again for the case where read or write throws before reaching here.
                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (Exception e) {
                // Every exception in this branch is only logged, with the stack trace array as the
                // message and the throwable attached.
                Log.e("FileUtil", Arrays.toString(e.getStackTrace()), e);
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return newUri;
    }

    /**
     * Builds a video/mp4 MediaStore row from the file's name and current length,
     * and returns the inserted Uri or null.
     */
    private static Uri insertVideo(Context context, String path) {
        File f = new File(path);

        ContentValues values = new ContentValues();
        // One timestamp is taken so DATE_ADDED is derived from a single clock reading.
        long current = System.currentTimeMillis();
        values.put(MediaStore.Video.Media.TITLE, f.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, f.getName());
        // The MIME type is fixed to video/mp4 whatever the file extension, unlike
        // videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ, which derives it from the name.
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATE_ADDED is in seconds.
        values.put(MediaStore.Video.Media.DATE_ADDED, current / 1000);
        // SIZE is the source file's length at insert time, read before any bytes are copied into
        // the new row.
        values.put(MediaStore.Video.Media.SIZE, f.length());
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * 将视频文件保存到系统相册并通知刷新
     */
    public static boolean videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(Context context, File file) {
        // On API 29 and above it copies the file into a new DCIM video row and returns true only
        // when the insert and copy both succeed. Below that it starts a scan of the existing path
        // and returns true without waiting for the scan.
        String parentPath = file.getParent();
        String videoName = file.getName();
        UniLogUtils.e("文件打印信息：" + parentPath + "/" + videoName + "  SDK=" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MIME type is guessed from the file name's extension; a null or blank guess, as
            // for a name with an unmapped extension, falls back to video/mp4.
            String mediaType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
            if (mediaType == null || mediaType.trim().isEmpty()) {
                mediaType = "video/mp4";
            }
            UniLogUtils.e("媒体类型：" + mediaType);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mediaType);
            // RELATIVE_PATH places the new item under the shared DCIM folder rather than where the
            // source file lives.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            ContentResolver resolver = context.getContentResolver();

            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            // A null Uri means the row was not created, so no copy is attempted.
            if (uri == null) {
                UniLogUtils.e("视频文件保存失败");
                return false;
            }

            // Both streams are closed automatically, in reverse order, when the block exits,
            // including on the early return below.
            try (OutputStream out = resolver.openOutputStream(uri);
                 FileInputStream fileInputStream = new FileInputStream(file)) {
                if (out != null) {
                    // android.os.FileUtils.copy is available from API 29, which the enclosing
                    // version check guarantees.
                    FileUtils.copy(fileInputStream, out);
                    out.flush();

                } else {
                    UniLogUtils.e("视频文件保存失败: openOutputStream returned null");
                    // By this point the MediaStore row has already been inserted; only the copy is
                    // skipped.
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                UniLogUtils.e("开始保存视频：15" + e.toString());
                return false;
            }
            UniLogUtils.e("视频文件保存成功-->:" + parentPath);

            return true;

        } else {
            UniLogUtils.e("开始保存视频文件 低端API " + parentPath + videoName);
            // The scan path is rebuilt from parent plus "/" plus name, which gives back the file's
            // own path.
            MediaScannerConnection.scanFile(context, new String[]{parentPath + "/" + videoName}, new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            UniLogUtils.e("开始保存 扫描文件ExternalStorage" + path + ":");
                        }
                    });
        }
        // Reached only on the pre-Q branch, right after the scan request is queued.
        return true;
    }

    /**
     * 安卓Q版本存入图片文件 - 高质量模式
     * @param context 上下文
     * @param path 路径
     * @param fileName 文件名
     * @param pBitmap 图片
     * @param isNoCompress 未使用
     * @param quality 压缩质量
     * @return 保存后的内容 Uri 字符串，失败返回空字符串
     */
    public static String saveFileOnAndroidQHighQuality(Context context, String path, String fileName, Bitmap pBitmap, boolean isNoCompress, int quality) {
        // Unlike saveFileOnAndroidQ, this returns the content Uri string itself rather than a
        // converted path, and an empty string on every failure instead of the incoming path; path
        // and isNoCompress are not read.
        if (Build.VERSION.SDK_INT < 29) {
            return "";
        }
        UniLogUtils.e("准备写入存储Q系统 - 高质量模式");
        String savedImgPath = Environment.DIRECTORY_PICTURES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "示例公司");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, savedImgPath);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        UniLogUtils.e("开始写入存储" + (uri == null));
        
        try {
            if (uri != null) {
                // elapsedRealtime is monotonic, so the logged duration is unaffected by wall-clock
                // changes.
                long t0 = SystemClock.elapsedRealtime();
                // The try-with-resources closes the stream before t1 is taken, so the measured
                // time includes compress, flush and close.
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                    if (outputStream == null) {
                        UniLogUtils.e("写入存储失败: openOutputStream returned null");
                        // Returning here is safe inside the resource block because a null resource
                        // is not closed.
                        return "";
                    }
                    // 使用指定质量压缩
                    pBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                    outputStream.flush();
                }
                long t1 = SystemClock.elapsedRealtime();

                // The Uri string is what callers receive, for use with a ContentResolver rather
                // than as a file path.
                String uriStr = uri.toString();
                UniLogUtils.e("[PERF] saveFileOnAndroidQHighQuality: compress+write=" + (t1 - t0) + "ms, uri=" + uriStr);
                return uriStr;
            } else {
                UniLogUtils.e("保存文件添加失败！！！");
                return "";
            }
        } catch (IOException e) {
            UniLogUtils.e("写入存储失败");
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the DATA column of the first row for the given content Uri; returns null if the query
     * returns no cursor or no rows.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        String realPath = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the provider has
                    // no DATA column; the finally still closes the cursor.
                    realPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return realPath;
    }
    
    /**
     * 高级压缩存储 - 按指定质量保存JPEG
     * @param bitmap 图片Bitmap
     * @param quality 压缩质量
     * @param progressive 为 true 时输出压缩设置日志
     * @return 存储路径
     */
    public static String saveSandBoxAdvancedCompression(Bitmap bitmap, int quality, boolean progressive) {
        // Same write path as saveSandBox with a caller quality; progressive only adds a log line
        // and does not change the encoder output.
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(BaseCamera.getFullPath(1));
            fileOutputStream = new FileOutputStream(file);
            
            // 高级压缩选项
            if (progressive) {
                // 使用高级压缩选项 (Android API Level不直接支持，这里记录日志表示意图)
                UniLogUtils.e("应用高级压缩设置 - 质量: " + quality + ", 渐进式模式: true");
            }
            
            // 使用JPEG压缩
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            fileOutputStream.flush();
            
            // 添加文件大小日志
            long fileSize = file.length();
            UniLogUtils.e("高级压缩保存完成 - 文件大小: " + fileSize + " 字节");
            
            return file.getAbsolutePath();
        } catch (IOException e) {
            UniLogUtils.e("高级压缩图片保存失败：" + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 安卓Q以下版本高级压缩存入图片文件
     */
    public static String saveFileUnderAndroidQAdvancedCompression(Context context, Bitmap bitmap, String fileName, String bookName, 
                                                               String savedPath, boolean notifyScan, int quality, boolean progressive) {
        // Same as saveFileUnderAndroidQHighQuality, adding a log line when progressive is true and
        // the file size once writing succeeds.
        FileOutputStream outputStream = null;
        try {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (file.exists() || file.mkdir()) {
                //文件路径，文件名
                File fileImg = new File(BaseCamera.getFullPath(1));
                outputStream = new FileOutputStream(fileImg);

                // 高级压缩选项
                if (progressive) {
                    // 使用高级压缩选项 (Android API Level不直接支持，这里记录日志表示意图)
                    UniLogUtils.e("Android Q以下应用高级压缩设置 - 质量: " + quality + ", 渐进式模式: true");
                }

                // 使用指定的压缩质量保存图片
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
                savedPath = fileImg.getAbsolutePath();

                // fileImg.length() is read after flush, so it reflects the written JPEG size.
                UniLogUtils.e("高级压缩保存完成 - 获取到图片保存地址：" + savedPath + ", 文件大小: " + fileImg.length() + " 字节");

                if (notifyScan) {
                    MediaScannerConnection.scanFile(context, new String[]{savedPath}, new String[]{"image/jpeg", "image/jpg", "image/png"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    UniLogUtils.e("高级压缩保存 扫描文件ExternalStorage" + path + ":");
                                    Log.i("保存ExternalStorage", "-> uri=" + uri);
                                }
                            });
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return savedPath;
    }
    
    /**
     * 安卓Q版本存入图片文件 - 高级压缩模式
     */
    public static String saveFileOnAndroidQAdvancedCompression(Context context, String path, String fileName, Bitmap pBitmap, 
                                                            boolean isNoCompress, int quality, boolean progressive) {
        // Same MediaStore flow as saveFileOnAndroidQ with the caller's quality; progressive only
        // logs, and the result is the incoming path or the value from Utils.uriToFileApiQ.
        if (Build.VERSION.SDK_INT < 29) {
            return "";
        }
        UniLogUtils.e("准备写入存储Q系统 - 高级压缩模式，质量: " + quality);
        String savedPath = path;
        String savedImgPath = Environment.DIRECTORY_PICTURES;
        
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "示例公司");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, savedImgPath);
        
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        UniLogUtils.e("开始写入存储" + (uri == null));
        
        OutputStream outputStream = null;
        try {
            if (uri != null) {
                outputStream = context.getContentResolver().openOutputStream(uri);
                
                // 高级压缩选项
                if (progressive) {
                    // 使用高级压缩选项 (Android API Level不直接支持，这里记录日志表示意图)
                    UniLogUtils.e("Android Q及以上应用高级压缩设置 - 质量: " + quality + ", 渐进式模式: true");
                }
                
                // 使用指定质量压缩
                pBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
                // The size log below treats this result as a filesystem path; if it is not one,
                // the exists check fails and nothing is logged.
                savedPath = Utils.uriToFileApiQ(context, uri);
                
                // 添加文件大小查询日志
                try {
                    File file = new File(savedPath);
                    if (file.exists()) {
                        UniLogUtils.e("高级压缩保存完成 - 文件大小: " + file.length() + " 字节");
                    }
                } catch (Exception e) {
                    // 忽略大小查询错误
                }
            } else {
                UniLogUtils.e("保存文件添加失败！！！");
            }
        } catch (IOException e) {
            UniLogUtils.e("写入存储失败");
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return savedPath;
    }
    
    /**
     * 无损优化保存
     * 以不低于92的质量保存为JPEG
     * 
     * @param bitmap 要保存的Bitmap
     * @param quality 压缩质量
     * @param progressive 仅用于日志
     * @param optimizeHuffman 仅用于日志
     * @return 文件路径
     */
    public static String saveSandBoxLosslessOptimized(Bitmap bitmap, int quality, boolean progressive, boolean optimizeHuffman) {
        // Writes to the path from BaseCamera.getFullPath(1); progressive and optimizeHuffman
        // appear only in logs, and the quality is clamped before encoding.
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(BaseCamera.getFullPath(1));
            fileOutputStream = new FileOutputStream(file);

            UniLogUtils.e("无损优化保存 - 质量: " + quality + "%, 渐进式: " + progressive + ", 优化哈夫曼: " + optimizeHuffman);

            // 质量限制在92到100之间
            int jpegQuality = Math.max(92, Math.min(100, quality));

            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fileOutputStream);
            fileOutputStream.flush();

            // 记录文件大小
            long fileSize = file.length();
            UniLogUtils.e("无损优化保存完成 - 文件大小: " + fileSize + " 字节");

            return file.getAbsolutePath();
        } catch (IOException e) {
            UniLogUtils.e("无损优化图片保存失败：" + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 安卓Q以下版本无损优化存入图片文件
     */
    public static String saveFileUnderAndroidQLosslessOptimized(Context context, Bitmap bitmap, String fileName, String bookName,
                                                                 String savedPath, boolean notifyScan, int quality,
                                                                 boolean progressive, boolean optimizeHuffman) {
        // Same DCIM-gated flow as saveFileUnderAndroidQ, but with the quality clamped into 92..100
        // and progressive and optimizeHuffman only logged.
        FileOutputStream outputStream = null;
        try {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (file.exists() || file.mkdir()) {
                File fileImg = new File(BaseCamera.getFullPath(1));
                outputStream = new FileOutputStream(fileImg);

                UniLogUtils.e("Android Q以下无损优化保存 - 质量: " + quality + "%, 渐进式: " + progressive + ", 优化哈夫曼: " + optimizeHuffman);

                // 质量限制在92到100之间
                int jpegQuality = Math.max(92, Math.min(100, quality));
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
                outputStream.flush();
                savedPath = fileImg.getAbsolutePath();

                UniLogUtils.e("无损优化保存完成 - 获取到图片保存地址：" + savedPath + ", 文件大小: " + fileImg.length() + " 字节");

                if (notifyScan) {
                    MediaScannerConnection.scanFile(context, new String[]{savedPath}, new String[]{"image/jpeg", "image/jpg", "image/png"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    UniLogUtils.e("无损优化保存 扫描文件ExternalStorage" + path + ":");
                                    Log.i("保存ExternalStorage", "-> uri=" + uri);
                                }
                            });
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns the written path, or the caller's savedPath if DCIM was unavailable or writing
        // failed.
        return savedPath;
    }

    /**
     * 安卓Q版本存入图片文件 - 无损优化模式
     */
    public static String saveFileOnAndroidQLosslessOptimized(Context context, String path, String fileName, Bitmap pBitmap,
                                                               boolean isNoCompress, int quality, boolean progressive,
                                                               boolean optimizeHuffman) {
        // The MediaStore counterpart of the lossless optimized writers: it inserts a Pictures row,
        // encodes at the clamped quality and returns the converted path or the incoming path.
        if (Build.VERSION.SDK_INT < 29) {
            return "";
        }
        UniLogUtils.e("准备写入存储Q系统 - 无损优化模式，质量: " + quality + "%, 渐进式: " + progressive + ", 优化哈夫曼: " + optimizeHuffman);
        String savedPath = path;
        String savedImgPath = Environment.DIRECTORY_PICTURES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "示例公司");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, savedImgPath);

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        UniLogUtils.e("开始写入存储" + (uri == null));

        OutputStream outputStream = null;
        try {
            if (uri != null) {
                outputStream = context.getContentResolver().openOutputStream(uri);

                // 质量限制在92到100之间
                int jpegQuality = Math.max(92, Math.min(100, quality));
                pBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
                outputStream.flush();
                savedPath = Utils.uriToFileApiQ(context, uri);

                // 添加文件大小查询日志
                try {
                    // The size lookup is guarded by its own try, so a missing or null converted
                    // path only skips the log line.
                    File file = new File(savedPath);
                    if (file.exists()) {
                        UniLogUtils.e("无损优化保存完成 - 文件大小: " + file.length() + " 字节");
                    }
                } catch (Exception e) {
                    // 忽略大小查询错误
                }
            } else {
                UniLogUtils.e("保存文件添加失败！！！");
            }
        } catch (IOException e) {
            UniLogUtils.e("写入存储失败");
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns the value from Utils.uriToFileApiQ on success, or the caller's path when the
        // insert or write failed.
        return savedPath;
    }
}
