/*
 * Holds one shared asynchronous HTTP client, configured once when the class loads, plus endpoint
 * paths. Callers build a full URL with getAbsoluteUrl and pass it to post or get, which send only
 * while ConnectionChangeReceiver's static flag is true.
 */
package alvorio.sdk.http;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class NetRestClient {
	/**
	 * Every post and get call uses this one static client, so any change to it or its settings
	 * affects all later requests.
	 */
	public static AsyncHttpClient client = new AsyncHttpClient();
	public static String VER = "/v1/";	
	public static String BASE_URL = "https://test.example/sdk";

	static {
        // 设置超时时间 10秒
        client.setTimeout(10000);

        // The hostname verifier is set on the factory before the factory is attached to the
        // client.
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		try {
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		client.setSSLSocketFactory(sf);
	}
	public static String PER_PAGE = "perpage";
	public static String PAGE = "page"; 
	public static int PAGESIZE = 10;
	/* 检验报告/检验项目接口 */
	public static String interface_result_getlist = "result/list";
	public static String interface_result_detail = "result/details";
	/* 尿检项绑定 */
	public static String interface_usersign_isbind = "usersign/isbind"; 
	public static String interface_usersign_binduser = "usersign/binduser"; 
	/* 上传图片 */
	public static String interface_njuserdata_uploadimg = "njuserdata/uploadimg"; 
	public static String interface_url_check = "opensdk/addrecord"; 
	
	
	public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// When the flag is false, the request is never sent and the response handler is never
		// called, so the caller gets no callback, only the toast.
		if (ConnectionChangeReceiver.connectionFla) {
			client.post(url, params, responseHandler);
			Log.e("TAG", url);
		} else {
			Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
		}
	}
	public static void get(Context context, String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
		if (ConnectionChangeReceiver.connectionFla) {
			client.get(url, params, responseHandler);
		} else {
			Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	public static String getAbsoluteUrl(String relativeUrl) {
		// Plain concatenation, so relativeUrl should not start with a slash: "result/list" becomes
		// BASE_URL followed by "/v1/result/list".
		return BASE_URL + VER + relativeUrl;
	}
}
