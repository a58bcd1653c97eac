/*
 * Tests OpenPic's strip reading on a synthetic image of 14 grey pads in a row. Inspect takes RGBA
 * bytes, the image size, a region given as x, y, width and height, and a final 0; the results are
 * then read from its public fields and strings. A full-image region gives 14 results, one text
 * line each, and a JSON object with status 0. A region that runs past the image leaves an error
 * string and status 1. getResultJson is checked against the fixed id order.
 */
package com.eldevel.patient;

import static org.junit.Assert.assertEquals;

import com.example.administrator.cpptest.OpenPic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenPicTest {
    private static final int WIDTH = 280;
    private static final int HEIGHT = 40;
    /**
     * The id expected at each position of the result JSON, for result positions 0 to 13.
     */
    private static final int[] IDS = {35, 36, 37, 34, 26, 39, 28, 27, 29, 38, 30, 24, 25, 23};

    /** RGBA bytes of 14 grey pads, 20 px wide each, from white to black. */
    private static byte[] pads() {
        byte[] img = new byte[WIDTH * HEIGHT * 4];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // The pad is x / 20, and its grey level is 255 - pad * 255 / 13 in integer
                // arithmetic: pad 0 gives 255, pad 1 gives 255 - 19 = 236, and pad 13 gives 0.
                int grey = 255 - (x / 20) * 255 / 13;
                int k = (y * WIDTH + x) * 4;
                img[k] = img[k + 1] = img[k + 2] = (byte) grey;
                // Alpha is fully opaque on every pixel.
                img[k + 3] = (byte) 255;
            }
        }
        return img;
    }

    @Test
    public void inspectsFourteenItemsOfAByteStream() throws Exception {
        OpenPic pic = new OpenPic();
        pic.Inspect(pads(), WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT, 0);
        assertEquals(14, pic.resultNum);
        assertEquals(14, pic.getResultString().split("\r\n").length);
        assertEquals(0, pic.result[0]);
        // The white first pad reads 0 and the black last pad reads 4.
        assertEquals(4, pic.result[13]);
        assertEquals("尿胆原：-", pic.getResultString().split("\r\n")[0]);
        // 10 is the centre of pad 0, which covers x 0 to 19.
        assertEquals(10, pic.posXs[0]);
        JSONObject json = new JSONObject(pic.idStr);
        assertEquals(0, json.getInt("status"));
        assertEquals(14, json.getJSONArray("data").length());
    }

    @Test
    public void aRoiOutsideTheImageIsAnError() throws Exception {
        OpenPic pic = new OpenPic();
        // A region starting at x 200 and 200 px wide would end at 400, past the 280 px image
        // width.
        pic.Inspect(pads(), WIDTH, HEIGHT, 200, 0, 200, HEIGHT, 0);
        assertEquals(0, pic.resultNum);
        assertEquals(pic.GetErrorString(), pic.getResultString());
        assertEquals("没有找到定位块", pic.GetErrorString());
        assertEquals(1, new JSONObject(pic.idStr).getInt("status"));
    }

    @Test
    public void resultJsonKeepsTheIdOrder() throws Exception {
        int[] indexes = new int[14];
        // Passing indexes 0 to 13 makes each "index" equal its position, so the "id" order alone
        // is tested.
        for (int i = 0; i < 14; i++) indexes[i] = i;
        JSONArray data = new JSONObject(new OpenPic().getResultJson(indexes)).getJSONArray("data");
        for (int i = 0; i < 14; i++) {
            assertEquals(IDS[i], data.getJSONObject(i).getInt("id"));
            assertEquals(i, data.getJSONObject(i).getInt("index"));
        }
    }
}
