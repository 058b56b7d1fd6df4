package io.dcloud.uniplugin.view.watermark;

import java.util.Map;

/**
 * What each watermark kind offers: its name, its set-up and the update from the page's options.
 */
public interface WaterMarkCallBack {
    /**
     * setWaterMark casts every kind to this and calls it after the view has been added to the
     * layer.
     */
    void updateData(Map<String, Object> data);

    String getWaterMarkName();

    void initWaterMark();
}
