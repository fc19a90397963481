// Stand-in for the au Market licence library's client: it stands for a licence service, so it always refuses.
package com.lanretix.market.alml.lib;

import android.content.Context;

import java.util.Map;

public class ALMLClient {

    /** ALML_AUTH_ERROR: the user could not be authorised. */
    private static final int AUTH_ERROR = -4;
    /** ALML_MARKET_APP_DISCONNECT: not bound to au Market. */
    private static final int MARKET_APP_DISCONNECT = -98;

    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int result, String license, String createTime, Map<String, Object> resultInfo);
    }

    private Context mContext;

    public int bind(Context context) {
        mContext = context;
        return 0;
    }

    public void unbind() {
        mContext = null;
    }

    public void clearCache(Context context) {
        // no licence is ever cached here
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, int cacheSec, String seed) {
        callback.onAuthorizeLicenseResult(mContext != null ? AUTH_ERROR : MARKET_APP_DISCONNECT, null, null, null);
    }
}
