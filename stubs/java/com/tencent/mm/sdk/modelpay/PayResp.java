// Stand-in for the old WeChat SDK (not the real SDK): a pay response (type 5) carrying errCode.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    @Override
    public int getType() {
        return 5;
    }
}
