/*
 * Sends form-encoded POST requests asynchronously through a shared static OkHttpClient. The client
 * is rebuilt on each call with the configured connect timeout, and results go to the given
 * HttpCallback.
 */
package app.http;

import app.config.LoginConfigManager;

import com.callenex.onelogin.sdk.utils.Logger;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpHelper {
    public static final String TAG = "HttpHelper";
    private static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    public static HttpHelper instance;
    public static OkHttpClient client;
    public static HttpHelper getInstance(){
        // Replaces both instance and client whenever either one is null; otherwise it returns the
        // existing instance.
        if(HttpHelper.instance==null || HttpHelper.client==null){
            synchronized (HttpHelper.class){
                HttpHelper.instance = new HttpHelper();
                HttpHelper.client = new OkHttpClient();
            }
        }
        return HttpHelper.instance;
    }

    public void post(String url, HashMap<String, String> params, HttpCallback callback) {
        try {

            // The timeout is read on every call, so a changed LoginConfigManager value applies to
            // the next request. newBuilder keeps the existing client's other settings.
            HttpHelper.client = HttpHelper.client.newBuilder().connectTimeout(LoginConfigManager.getInstance().timeout, TimeUnit.SECONDS).build();

            int i=0;
            StringBuilder sb=new StringBuilder();
            // Joins key=value pairs with & in HashMap iteration order and URL-encodes only the
            // values, so {a:"x y"} gives a=x+y. A null value makes encode throw, and the catch
            // only logs it, so the callback is never called.
            Iterator<String> iter = params.keySet().iterator();
            while (iter.hasNext()){
                String key = iter.next();
                if(i>0){
                    sb.append("&");
                }
                sb.append(String.format("%s=%s", key,URLEncoder.encode(params.get(key),"utf-8")));
                i++;
            }


            RequestBody body = RequestBody.create(FORM_TYPE,sb.toString());

            Request request = new Request.Builder().url(url).post(body).build();

            Logger.w(TAG,request.body().toString());

            HttpHelper.client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Logger.w(TAG,e.getMessage());
            e.printStackTrace();
        }
    }



}
