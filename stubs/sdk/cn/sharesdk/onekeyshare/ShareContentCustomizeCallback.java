// Stand-in for ShareSDK onekeyshare's ShareContentCustomizeCallback (no registry serves ShareSDK).
// Own code written from the app's callers: may change the parameters before a platform shares.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
