/*
 * Turns OkHttp outcomes into SubCallback results. A transport failure reports false with a fixed
 * message, and a response whose body can be read reports true with the body text.
 */
package app.http;

import app.util.Strings;

import com.callenex.onelogin.sdk.client.SubCallback;
import com.callenex.onelogin.sdk.utils.CallbackUtil;
import com.callenex.onelogin.sdk.utils.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public final class HttpResponseHandler implements HttpCallback{

    public SubCallback callback;
    public HttpResponseHandler(SubCallback callback){
        this.callback = callback;
    }
    @Override
    public void onFailure(Call call, IOException e) {
        try {
            Logger.force("PlatformManager",Strings.startBuilder("error :").append(e.getMessage()).toString());
            // If the callback itself throws, the catch logs the error and calls the callback once
            // more with the same arguments.
            CallbackUtil.doCallback(callback,false,"网络异常");
        }catch (Exception ex){
            Logger.force("PlatformManager",Strings.startBuilder("error :").append(e.getMessage()).toString());
            CallbackUtil.doCallback(callback,false,"网络异常");
        }


    }

    @Override
    public void onResponse(Call call, Response response) {
        // Any HTTP status, error statuses included, is reported as success with the raw body. Only
        // a failure to read the body reports false with a fixed message.
        try {
            String resStr = response.body().string();
            CallbackUtil.doCallback(callback,true,resStr);
        }catch (Exception e){
            Logger.e("PlatformManager",Strings.startBuilder("error:").append(e.getMessage()).toString());
            CallbackUtil.doCallback(callback,false,"SUBMAIL返回值异常");
        }

    }
}
