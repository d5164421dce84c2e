// Stand-in for the uni-app runtime's JS callback: the host hands the data on to the calling JavaScript.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
