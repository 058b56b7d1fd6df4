package io.dcloud.uniplugin;

/**
 * Settings shared by the camera and the watermark: the chosen preview and save sizes, the video
 * props and the window width.
 */
public class App {
    /**
     * startPreview fills these from the sizes it chose; before the first preview they are 0.
     */
    public static int previewWidth;
    public static int previewHeight;
    public static int saveWidth;
    public static int saveHeight;
    public static int windowWidth;

    public static int bitRate;
    public static int FRAME_RATE;
    public static int IFRAME_INTERVAL;
}
