// Stand-in for the operator sign-in service's listener (its SDK is served by no registry): the
// operator's answer, a result code and the answer's JSON.
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int code, JSONObject object);
}
