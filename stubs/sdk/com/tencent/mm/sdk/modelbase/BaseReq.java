// Stand-in for the WeChat SDK's BaseReq (no registry serves the old WeChat SDK). Own code: the base
// of the requests the app sends to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
