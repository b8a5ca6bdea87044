// Stand-in for the old WeChat SDK (not the real SDK): base of responses from WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    public abstract int getType();
}
