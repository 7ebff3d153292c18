// Stand-in for ShareSDK's PlatformActionListener (no registry serves ShareSDK). Own code written
// from the app's callers: the outcome of a share on one platform.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
