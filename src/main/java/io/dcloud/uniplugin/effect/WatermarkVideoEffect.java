/*
 * Declares a CameraX effect that attaches a caller-supplied SurfaceProcessor to the video-capture
 * stream only. Frames are processed on the given executor, and processing errors are only logged.
 */
package io.dcloud.uniplugin.effect;

import androidx.camera.core.CameraEffect;
import androidx.camera.core.SurfaceProcessor;
import androidx.core.util.Consumer;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.concurrent.Executor;

public final class WatermarkVideoEffect extends CameraEffect {


    /**
     * Constructor
     */
    public WatermarkVideoEffect(Executor executor, SurfaceProcessor surfaceProcessor)
     {
        // The VIDEO_CAPTURE target limits the processor to recording, so preview and image capture
        // are left unchanged.
        super(CameraEffect.VIDEO_CAPTURE, executor, surfaceProcessor,
                new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                UniLogUtils.e("WatermarkVideoEffect error: " + throwable);
            }
        });
    }

}
