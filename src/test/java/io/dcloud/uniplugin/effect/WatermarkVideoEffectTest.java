/*
 * Checks that a WatermarkVideoEffect built from a direct executor and a do-nothing
 * SurfaceProcessor targets video capture alone and returns that same processor. It also checks
 * that its error listener writes the error to the log under the "uniapp" tag instead of throwing
 * it.
 */
package io.dcloud.uniplugin.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.camera.core.CameraEffect;
import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceProcessor;
import androidx.camera.core.SurfaceRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WatermarkVideoEffectTest {

    @Test
    public void effectTargetsVideoAndLogsProcessorErrorsWithoutRethrowing() {
        // An empty processor is enough, because the test only checks that the effect hands back
        // this same object, not what it draws.
        SurfaceProcessor processor = new SurfaceProcessor() {
            @Override
            public void onInputSurface(SurfaceRequest request) {
            }

            @Override
            public void onOutputSurface(SurfaceOutput surfaceOutput) {
            }
        };
        WatermarkVideoEffect effect = new WatermarkVideoEffect(Runnable::run, processor);
        assertEquals(CameraEffect.VIDEO_CAPTURE, effect.getTargets());
        assertEquals(processor, effect.getSurfaceProcessor());

        // If the listener rethrew, the test would fail here with this exception before it reached
        // the log check.
        effect.getErrorListener().accept(new IllegalStateException("encoder lost"));
        assertTrue(ShadowLog.getLogsForTag("uniapp").stream()
                .anyMatch(log -> log.msg.equals("WatermarkVideoEffect error: java.lang.IllegalStateException: encoder lost")));
    }
}
