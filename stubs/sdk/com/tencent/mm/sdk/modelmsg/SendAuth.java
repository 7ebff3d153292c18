// Stand-in for the WeChat SDK's SendAuth (no registry serves the old WeChat SDK). Own code written
// from the app's callers: the sign-in request, and WeChat's answer to it.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        /** The answer's type (1 is a sign-in). */
        public static final int TYPE = 1;

        public String code;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
