/*
 * Checks the app key with a remote endpoint and stores the returned feature permissions, and
 * converts parsed float data into JSON. init stores the key and secret in CodeUtils, then posts a
 * signed request built from them and a timestamp. On success it copies the flags it finds under
 * data.have into a new PermissionsModle and publishes it on CodeUtils. The two converters turn
 * float arrays into JSON objects of the form {id, value}, where value is the numbers joined by
 * commas with no brackets.
 */
package alvorio.sdk;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import alvorio.sdk.http.NetRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NDFUtils {

    /**
     * 验证的地址
     */
    private static final String PATH = "https://open.sdk-vendor.example/sdk/v3/opensdk/checkkey";

    /**
     * 初始化接口，校验秘钥并获取权限
     *
     * @param mContext                          上下文
     * @param appKey                        秘钥
     * @param appSercet                 秘钥
     */
    public static void init(final Context mContext, String appKey, String appSercet) {
        // The key and secret are stored before CodeUtils.getSign runs below.
        CodeUtils.setAppKey(appKey);
        CodeUtils.setAppSercet(appSercet);


        //获取秒数的时间戳
        long aTime = System.currentTimeMillis() / 1000;
        // 创建一个请求参数对象
        RequestParams mParams = new RequestParams();
        mParams.put("appkey", appKey);
        mParams.put("atime", aTime + "");
        // The same aTime is sent as atime and passed to the signature, so both describe one
        // moment.
        mParams.put("sign", CodeUtils.getSign(aTime));
        Log.e("TAG","mParams atime=" + aTime);
        NetRestClient.post(mContext, PATH, mParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // If "data" or "have" is missing, a JSONException is thrown and caught below,
                    // so the previous CodeUtils.mPermissionsModle is kept.
                    JSONObject object = response.getJSONObject("data");
                    JSONObject have = object.getJSONObject("have");
                    PermissionsModle mPermissionsModle = new PermissionsModle();

                    // Each flag is set only when its key is present, and an absent key leaves that
                    // field untouched on the new model.
                    if (have.has("type_11")) {
                        int type_11 = have.getInt("type_11");
                        mPermissionsModle.settype_11(type_11);

                    }
                    if (have.has("type_14")) {

                        int type_14 = have.getInt("type_14");
                        mPermissionsModle.settype_14(type_14);
                    }
                    if (have.has("type_14_blue")) {

                        int type_14_blue = have.getInt("type_14_blue");
                        mPermissionsModle.settype_14_blue(type_14_blue);
                    }
                    if (have.has("type_14_orange")) {

                        int type_14_orange = have.getInt("type_14_orange");
                        mPermissionsModle.settype_14_orange(type_14_orange);
                    }
                    if (have.has("type_4_blue")) {

                        int type_4_blue = have.getInt("type_4_blue");
                        mPermissionsModle.settype_4_blue(type_4_blue);
                    }
                    if (have.has("type_14_green")) {

                        int type_14_green = have.getInt("type_14_green");
                        mPermissionsModle.settype_14_green(type_14_green);
                    }
                    if (have.has("type_Pregnancy")) {

                        int type_Pregnancy = have.getInt("type_Pregnancy");
                        mPermissionsModle.settype_Pregnancy(type_Pregnancy);
                    }
                    if (have.has("type_OV")) {

                        int type_ov = have.getInt("type_OV");
                        mPermissionsModle.settype_ov(type_ov);
                    }
                    // The model is published only after every present flag has been read, and it
                    // replaces any earlier one.
                    CodeUtils.mPermissionsModle = mPermissionsModle;

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure a toast is shown and the error body is logged; a null body is logged
                // as "null" through String.valueOf.
                Toast.makeText(mContext, "初始化失败", Toast.LENGTH_SHORT).show();
                Log.e("NDF", String.valueOf(errorResponse));
            }
        });

    }

    /**
     * 将解析好的data的二维数组转化成Json
     */
    public static JSONArray toArray14(List<List<float[]>> mDatas){
        // The outer list becomes the outer array, and each inner list becomes a nested array.
        JSONArray mArray = new JSONArray();

        try {
            for (int i = 0; i < mDatas.size(); i++) {
                JSONArray mArray1 = new JSONArray();
                for (int j = 0; j < mDatas.get(i).size(); j++) {
                    JSONObject mObject = new JSONObject();
                    // The id is the index within the inner list, so it restarts at 0 for every
                    // row.
                    mObject.put("id", j);
                    String data = Arrays.toString(mDatas.get(i).get(j));
                    // Arrays.toString gives "[1.0, 2.5]", and dropping the first and last
                    // character leaves "1.0, 2.5"; an empty array gives "".
                    mObject.put("value", data.substring(1, data.length() - 1));
                    mArray1.put(mObject);
                }
                mArray.put(mArray1);
            }
            return mArray;
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null instead of a partial result when a put fails.
            return null;
        }

    }

    /**
     * 将OV和Preg解析好的data的数组转化成Json
     */

    public static JSONArray toArrayOVandPREG(float[][] mDatas){
        JSONArray mArray = new JSONArray();
        // Each row array is added to the list as the same reference, not a copy.
        List<float[]> list = new ArrayList<>();
        for (int i = 0; i < mDatas.length; i++) {
            list.add(mDatas[i]);
        }
        try {
            for (int i = 0; i < list.size(); i++) {

                JSONObject mObject = new JSONObject();
                // The id is the row index in mDatas.
                mObject.put("id", i);
                String data = Arrays.toString(list.get(i));//转换为String
                mObject.put("value", data.substring(1, data.length() - 1));
                mArray.put(mObject);
            }

            return mArray;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is reached only when a JSONException was caught.
        return null;
    }
}
