/*
 * Picks one of two analysis back ends for a test-paper image by paper type, and keeps the outcome
 * of the latest run in fields that getters read afterward. Type_11i papers go through UrineCheck,
 * which supplies a confidence, an error code and a position bitmap. Every other paper type goes
 * through the 14-item classifier, after which the source image is cloned and rendered into the
 * position bitmap. Ovulation and HCG helpers use the shared UdoctorClassifiers and wrap a result
 * index in a fixed JSON envelope. Getters return only what earlier calls stored, so resultOfMat
 * must run before them.
 */
package cn.alvorio.algorithm;

import android.graphics.Bitmap;
import android.util.Log;

import com.alvorio.ImageLocation;
import com.alvorio.classifiers.UdoctorClassifier14items;
import com.alvorio.classifiers.UdoctorClassifiers;
import com.alvorio.core.Mat;
import com.alvorio.core.Point;
import com.alvorio.core.Utils;
import com.wayho.urinecheck.UrineCheck;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UdoctorAlgorithm {

    public enum Udoctor11AlgorithmType {
        LiuWei11("liuwei", 0),
        YuJianghua11("yujianhua", 1);

        private String _name;
        private int _index;

        Udoctor11AlgorithmType(String name, int index) {
            this._name = name;
            this._index = index;
        }

        public int index() {
            return _index;
        }
        public String typeName() {return _name;}
    }

    public enum Udoctor14AlgorithmType {
        MachineLearning14("machineLearing", 0),
        Wayho14("wayho", 1);

        private String _name;
        private int _index;

        Udoctor14AlgorithmType(String name, int index) {
            this._name = name;
            this._index = index;
        }

        public int index() {
            return _index;
        }
        public String typeName() {return _name;}
    }

    /**
     * These three analyzers are created once per instance and reused by every call, so each call
     * acts on state left by earlier ones.
     */
    private UdoctorClassifiers mClassifiers = new UdoctorClassifiers();
    private UdoctorClassifier14items mClassifiers14items = new UdoctorClassifier14items();
    private UrineCheck mUrineCheck = new UrineCheck();

    private JSONObject mJsonResult;
    private int mErrorCode;
    private Bitmap mPositionMat;
    /**
     * Starts as an empty Mat and is replaced only by the 14-item path, so after an 11-item run it
     * still holds an earlier image or the empty Mat.
     */
    private Mat rawImage = new Mat();

    /**
     * Set only from UrineCheck.Run; a 14-item run leaves the previous value in place.
     */
    private int m11ItemsConfidence;

    public boolean resultOfMat(Mat src, ImageLocation.PaperType paperType,
                            Udoctor11AlgorithmType udoctor11AlgorithmType, Udoctor14AlgorithmType udoctor14AlgorithmType,
                            ArrayList<Point> vertices, int dstWidth, int []levelpixels) {
        // Only Type_11i takes the UrineCheck path; any other paper type, including null, falls to
        // the 14-item classifier.
        if (paperType == ImageLocation.PaperType.Type_11i) {
            return resultOf11itemsYuJianhuaAlgorithm(src, vertices, dstWidth, levelpixels);
        } else {
            return resultOf14itemsMachineLearingAlgorithm(src, vertices, dstWidth, levelpixels);
        }
    }

    /**
     * Values come from the same classifier instance that getIndexOfOvulation uses.
     */
    public double[] getOVAndHCGAttsValues() {
        return mClassifiers.getAttsValues();
    }

    public int getIndexOfOvulation(Mat src, Mat dst, Mat tpl, ImageLocation.PaperType paperType) {
        int index = mClassifiers.getIndexOfOvulationClassifier(src, dst, tpl, paperType);
        return index;
    }

    /**
     * The envelope always carries status "0", message "OK", project_id "4" and data id "49"; if a
     * put throws, the partly built object is still returned.
     */
    public JSONObject getResultOfOvulation(int valueIndex) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", "0");
            json.put("message", "OK");
            json.put("project_id", "4");

            JSONObject data = new JSONObject();
            data.put("id", "49");
            data.put("index", valueIndex);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same shape as the ovulation result, but with project_id "3" and data id "50".
     */
    public JSONObject getResultOfHCG(int valueIndex) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", "0");
            json.put("message", "OK");
            json.put("project_id", "3");

            JSONObject data = new JSONObject();
            data.put("id", "50");
            data.put("index", valueIndex);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /********** give result by different algorithms package ***********/
    private boolean resultOf11itemsYuJianhuaAlgorithm(Mat src, ArrayList<Point> vertices, int dstWidth, int []levelpixels) {
        try {
            // If Run throws, none of the three fields is updated and the previous run's values
            // remain.
            m11ItemsConfidence = mUrineCheck.Run(src, vertices, levelpixels, dstWidth);

            // Read after Run so that the error code and position image belong to this run.
            mErrorCode = mUrineCheck.getErrorCode();
            mPositionMat = mUrineCheck.getPositionImage();
            return true;
        } catch (Exception e) {
            Log.d("opencv", "resultOf11itemsYuJianhuaAlgorithm error:" + e.getMessage());
            return false;
        }
    }

    private boolean resultOf14itemsMachineLearingAlgorithm(Mat src, ArrayList<Point> vertices, int dstWidth, int []levelpixels) {
        try {
            mClassifiers14items.getResultOf14items(src, vertices, dstWidth, levelpixels);
            // Stored so that getRawMat can return the image that the 14-item run analyzed.
            rawImage = src.clone();
            // The bitmap is sized to src so that matToBitmap gets matching dimensions; ARGB_8888
            // gives four bytes per pixel.
            mPositionMat = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(src, mPositionMat);
            // This path takes no error code from the classifier, so success always reports zero.
            mErrorCode = 0;
            return true;
        } catch (Exception e) {
            Log.d("opencv", "resultOf14itemsMachineLearingAlgorithm error:" + e.getMessage());
            return false;
        }
    }

    public Bitmap getPositionMat() {
        return mPositionMat;
    }

    public Mat getRawMat(){return rawImage;}

    public int getErrorCode() {
        return mErrorCode;
    }

    public int get11ItemsConfidence() {
        return m11ItemsConfidence;
    }

    /**
     * If parsing throws, null is returned, not the previous run's result.
     */
    public JSONObject get11ItemsJsonResult(int []levelpixels) {
        try {
            // Reads from mUrineCheck, so the JSON reflects the most recent 11-item run, whatever
            // path ran since.
            mJsonResult = mUrineCheck.GetJSONOResult(levelpixels);
        } catch (JSONException e) {
            e.printStackTrace();
            mJsonResult = null;
        }
        return mJsonResult;
    }
}
