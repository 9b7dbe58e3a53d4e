// Stand-in for the uni-app runtime (not served by any registry): hands a module's answer to the page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);

    /**
     * Hands data on and keeps the callback for later calls; the runtime drops a callback after its
     * plain invoke. A callback that is never dropped can leave this as invoke.
     */
    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
