/*
 * Stand-in for the uni-app host's callback into a page's script.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
