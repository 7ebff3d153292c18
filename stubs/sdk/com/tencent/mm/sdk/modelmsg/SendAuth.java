// Stand-in for the WeChat SDK's SendAuth (no registry serves the old WeChat SDK). Own code written
// from the app's callers: the sign-in request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
