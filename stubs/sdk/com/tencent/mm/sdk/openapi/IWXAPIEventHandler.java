// Stand-in for the WeChat SDK's IWXAPIEventHandler (no registry serves the old WeChat SDK). Own
// code written from the app's callers: gets the requests and responses WeChat hands back.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
