/*
 * Runs a native test-strip image inspection on either an image path or a raw byte buffer, then
 * turns its outputs into text and JSON. Each Inspect overload stores its input in fields, calls
 * the native Urine14Inspect, and then calls getResultString, which also rebuilds idStr through
 * getIDStr. The error code, result indices, result strings and locating-point coordinates are kept
 * in public per-instance fields. The byte-buffer path also copies the error and the coordinates
 * into static fields shared by all instances. Only the first 14 slots of the 20-element arrays are
 * read here.
 */
package com.example.administrator.cpptest;

import android.view.View;

public class OpenPic {

    static {
        // Loads the native library once, when the class is initialized, so the native methods are
        // bound before any instance can call them.
        try {
            System.loadLibrary("IPL-lib");

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native void Urine14Inspect();

    public native int CallTest();

    //处理结束后返回结果
    public int[] result=new int[20];
    //定位点横坐标
    public int[] posXs=new int[20];
    //定位点纵坐标
    public int[] posYs=new int[20];
    //图片路径
    public String path="";
    /**
     * Status of the last inspection: 0 means success, and GetErrorString gives text for -1 to 7.
     * As an int field it starts at 0 before any inspection.
     */
    public int error;
    /**
     * JSON summary that getResultString rebuilds on each inspection; it stays null until the first
     * one.
     */
    public String idStr=null;
    /**
     * Set to 14 after a successful byte-buffer inspection and to 0 after a failed one; the path
     * overloads leave it unchanged.
     */
    public int resultNum=0;
    public String[] resultStr=new String[20];
    public int type;

    /**
     * Error from the last byte-buffer inspection, shared across instances; it is -1 until such an
     * inspection finishes.
     */
    public static int s_error = -1;
    //posXs和posYs的副本
    public static int[] s_posXs = new int[20];
    public static int[] s_posYs = new int[20];
    //本地ROI相关参数
    public static int s_imageWidth = 800; //初始宽
    /**
     * s_imageWidth and s_imageHeight are overwritten with the buffer dimensions on every
     * byte-buffer inspection.
     */
    public static int s_imageHeight = 600; //初始高
    public static int s_roiX = 0;     //初始x点
    public static int s_roiY = 0;     //初始y点
    public static int s_roiWidth = 0;    //初始宽;
    public static int s_roiHeight = 0;   //初始高

    /**
     * Any code outside -1 to 7 falls through to the generic "Error" text; for example, error 3
     * gives the message about a non-conforming locating block.
     */
    public String GetErrorString()
    {
        //获得错误描述信息
        String error_string = "Error";
        switch(error)
        {
            case -1:   error_string = "运行时错误"; break;
            case 0:    error_string = "成功"; break;
            case 1:    error_string = "没有找到定位块"; break;
            case 2:    error_string = "定位点有干扰"; break;
            case 3:    error_string = "定位块不合规（偏色、透视、畸变、试纸占图片比过小等原因导致）"; break;
            case 4:    error_string = "严重偏色"; break;
            case 5:    error_string = "BLOB分析失败"; break;
            case 6:    error_string = "背景不纯"; break;
            case 7:    error_string = "未知错误"; break;
            default:   error_string = "Error"; break;
        }
        return error_string;
    }

    //路径分析
    public void Inspect(View V){
        // imageSource 0 marks a path input, while the byte overload sets 1. This overload inspects
        // whatever path is already stored; with an empty path nothing runs and the earlier results
        // stay in the fields.
        imageSource = 0;
        if(!(path.contentEquals("")))
        {
            Urine14Inspect();
            // The returned text is discarded; the call is made so that idStr is rebuilt from the
            // fresh results.
            getResultString();
        }

    }
    /**
     * Stores filepath first, so an empty argument also clears path and then skips the inspection.
     */
    public void Inspect(String filepath){
        imageSource = 0;
        path = filepath;
        if(!(path.contentEquals(""))){
            Urine14Inspect();
            getResultString();
        }
    }
    //byte流分析
    public void Inspect(byte[] pic, int imageWidth, int imageHeight, int roiX, int roiY, int roiW, int roiH, int inspectionFlag){
        s_imageWidth = imageWidth;
        s_imageHeight = imageHeight;
        imageSource = 1;
        // The buffer and ROI values are stored in private fields before the native call; the array
        // is kept by reference.
        img = pic;
        width = imageWidth;
        height = imageHeight;
        this.roiX = roiX;
        this.roiY = roiY;
        this.roiW = roiW;
        this.roiH = roiH;
        this.detectMethod = inspectionFlag;
        // Unlike the path overloads, this one resets error to -1 before the native call, so if the
        // call does not set it the outcome reads as a runtime error rather than a stale value.
        error = -1;
        s_error = -1;
        Urine14Inspect();
        getResultString();

        // For example, error 5 leaves resultNum at 0; only error 0 gives 14.
        if(error==0)
            resultNum = 14;
        else
            resultNum = 0;

        // The statics are updated only after the outcome is known. clone makes new arrays, so
        // later inspections on this instance do not change s_posXs or s_posYs.
        s_error = error;
        s_posXs = posXs.clone();
        s_posYs = posYs.clone();

    }

    //数据传输
    private int imageSource = 0;
    private byte[] img = null;
    private int width = 0;
    private int height = 0;
    private int roiX = 0;
    private int roiY = 0;
    private int roiW = 0;
    private int roiH = 0;
    private int detectMethod = 0;

    /**
     * getIDStr runs before the error check, so idStr is rebuilt even on failure. On success, the
     * 14 lines follow resultStr[0] to [13] in the same order as the ids in getIDStr, and each line
     * ends in CRLF.
     */
    public String getResultString(){
        idStr=getIDStr();
        if(error!=0)
        {
            return GetErrorString();
        }
        String rr="";
        rr+="尿胆原："+resultStr[0]+"\r\n";    //索引35
        rr+="葡萄糖："+resultStr[1]+"\r\n";        //索引36
        rr+="酮体："+resultStr[2]+"\r\n";            //索引37
        rr+="胆红素："+resultStr[3]+"\r\n";      //索引34
        rr+="蛋白质："+resultStr[4]+"\r\n";       //索引26
        rr+="亚硝酸盐："+resultStr[5]+"\r\n";    //索引39
        rr+="PH："+resultStr[6]+"\r\n";            //索引28
        rr+="潜血："+resultStr[7]+"\r\n";          //索引27
        rr+="比重："+resultStr[8]+"\r\n";         //索引29
        rr+="白细胞："+resultStr[9]+"\r\n";             //索引38
        rr+="抗坏血酸："+resultStr[10]+"\r\n";          //索引30
        rr+="肌酐："+resultStr[11]+"\r\n";        //索引24
        rr+="尿钙："+resultStr[12]+"\r\n";          //索引25
        rr+="微白蛋白："+resultStr[13]+"\r\n";  //索引23
        return rr;
    }

    /**
     * Builds a JSON object by concatenation: 14 data entries pair the fixed ids
     * 35,36,37,34,26,39,28,27,29,38,30,24,25,23 with result[0] to result[13], followed by a fixed
     * score of 80 and project_id of 2. message is OK when error is 0 and NG otherwise, and status
     * carries the raw error; for example, error 4 ends with "message" : "NG","status" :4}.
     */
    private String getIDStr(){
        String jsStr= "{\"data\": [";
        jsStr+="{\"id\" : 35,";
        jsStr+="\"index\" :";
        jsStr+=result[0];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 36,";
        jsStr+="\"index\" :";
        jsStr+=result[1];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 37,";
        jsStr+="\"index\" :";
        jsStr+=result[2];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 34,";
        jsStr+="\"index\" :";
        jsStr+=result[3];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 26,";
        jsStr+="\"index\" :";
        jsStr+=result[4];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 39,";
        jsStr+="\"index\" :";
        jsStr+=result[5];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 28,";
        jsStr+="\"index\" :";
        jsStr+=result[6];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 27,";
        jsStr+="\"index\" :";
        jsStr+=result[7];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 29,";
        jsStr+="\"index\" :";
        jsStr+=result[8];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 38,";
        jsStr+="\"index\" :";
        jsStr+=result[9];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 30,";
        jsStr+="\"index\" :";
        jsStr+=result[10];
        jsStr+="}";
        jsStr+=",";
        jsStr+="{\"id\" : 24,";
        jsStr+="\"index\" :";
        jsStr+=result[11];
        jsStr+="}";

        jsStr += ",";
        jsStr+="{\"id\" : 25,";
        jsStr+="\"index\" :";
        jsStr+=result[12];
        jsStr+="}";

        jsStr += ",";
        jsStr+="{\"id\" : 23,";
        jsStr+="\"index\" :";
        jsStr+=result[13];
        jsStr+="}";

        jsStr += "],";
        jsStr+="\"score\" : 80,";
        jsStr+="\"project_id\" : 2,";
        jsStr += "\"message\" :";

        if(error == 0){
            jsStr+=" \"OK\",";
        }else{
            jsStr += " \"NG\",";
        }

        jsStr += "\"status\" :";
        jsStr += error;
        jsStr += "}";
        return jsStr;
    }

    /**
     * Same layout as getIDStr, but the indices come from arrIndex, which needs at least 14
     * elements or an ArrayIndexOutOfBoundsException is thrown. message and status are always OK
     * and 0, whatever the error field holds.
     */
    public String getResultJson(int[] arrIndex) {
        String jsStr = "{\"data\": [";
        jsStr += "{\"id\" : 35,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[0];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 36,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[1];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 37,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[2];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 34,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[3];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 26,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[4];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 39,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[5];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 28,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[6];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 27,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[7];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 29,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[8];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 38,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[9];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 30,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[10];
        jsStr += "}";
        jsStr += ",";
        jsStr += "{\"id\" : 24,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[11];
        jsStr += "}";

        jsStr += ",";
        jsStr += "{\"id\" : 25,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[12];
        jsStr += "}";

        jsStr += ",";
        jsStr += "{\"id\" : 23,";
        jsStr += "\"index\" :";
        jsStr += arrIndex[13];
        jsStr += "}";

        jsStr += "],";
        jsStr += "\"score\" : 80,";
        jsStr += "\"project_id\" : 2,";
        jsStr += "\"message\" :";
        //正确
        jsStr += " \"OK\",";
        jsStr += "\"status\" :";
        jsStr += 0;
        jsStr += "}";

        return jsStr;
    }



}
