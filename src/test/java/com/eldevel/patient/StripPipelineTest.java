/*
 * Checks the 14-item strip pipeline on synthetic frames from StripFrames.
 * ImageLocation.LocationProc finds the pad centres and crops the ROI, and UrineCheck.GetHsvLabVals
 * reads six values per pad from that crop. ControlStrategy is fed the same frame repeatedly and
 * reports states, exposure steps and results through the recording Analyzer. Each run builds a
 * fresh strategy and analyzer, so no state carries between cases.
 */
package com.eldevel.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alvorio.ControlStrategy;
import com.alvorio.ImageLocation;
import com.alvorio.UrineCheck;
import com.alvorio.core.Mat;
import com.alvorio.core.Point;
import com.alvorio.core.Scalar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StripPipelineTest {

    /** Records what the strategy tells the scan view. */
    static class Analyzer implements ControlStrategy.ImageAnalyzer {
        /**
         * One entry per handlerMessage call, holding only its state value.
         */
        final List<Integer> states = new ArrayList<>();
        final List<Integer> exposures = new ArrayList<>();
        /**
         * One entry per handler14items call; each holds a list per frame of 14 float arrays.
         */
        final List<List<List<float[]>>> results = new ArrayList<>();

        @Override public void resultOfBitmapAndJson(Bitmap bitmap, Mat mat, JSONObject json, int value) { }
        @Override public void handler14items(Bitmap bitmap, Mat mat, List<List<float[]>> list, int paperKind) { results.add(list); }
        @Override public void handlerOVAndHCG(Bitmap bitmap, Mat mat, float[][] values, int a, int b, int c) { }
        @Override public void setExposureCompensation(int value) { exposures.add(value); }
        @Override public void handlerMessage(int additional, int state) { states.add(state); }
    }

    @Test
    public void locatesTheFourteenPadsAndReadsTheirColours() {
        ImageLocation location = new ImageLocation();
        Scalar wb = new Scalar(0);
        List<Point> positions = new ArrayList<>();
        Mat roiImg = new Mat();
        // wb, positions and roiImg are filled in by the call; the frame has gain 1 and no blur.
        location.LocationProc(StripFrames.frame(1, 0), StripFrames.ROI, false, ImageLocation.PaperType.Type_14i, wb, positions, roiImg);

        assertEquals(14, positions.size());
        assertEquals(StripFrames.ROI.width, roiImg.cols());
        assertEquals(StripFrames.ROI.height, roiImg.rows());
        byte[] pixel = new byte[4];
        for (int i = 0; i < 14; i++) {
            Point p = positions.get(i);
            // Positions are in ROI coordinates. For example, item 0's frame x is 60 + 0.5 × 600 /
            // 14 ≈ 81.43, which minus ROI.x 36 gives ≈ 45.43.
            double expected = StripFrames.padX(i, StripFrames.STRIP_LEFT, StripFrames.STRIP_RIGHT) - StripFrames.ROI.x;
            assertEquals(expected, p.x, 1.5);
            // get takes the row (y) first. Pads span about 20 px by 30 px, so a centre within 1.5
            // px lands on flat pad colour.
            roiImg.get((int) p.y, (int) p.x, pixel);
            int[] colour = StripFrames.PAD_COLOURS[i % StripFrames.PAD_COLOURS.length];
            assertEquals(colour[0], pixel[0] & 0xff);
            assertEquals(colour[2], pixel[2] & 0xff);
        }

        List<float[]> values = new UrineCheck().GetHsvLabVals(positions, roiImg);
        assertEquals(14, values.size());
        for (int i = 0; i < 14; i++) {
            assertEquals(6, values.get(i).length);
            // Item i uses colour i % 4; for example, item 5 is (40, 200, 40), which has hue 120.
            // Each colour's saturation is (200 − 40) / 200 = 0.8.
            assertEquals(StripFrames.PAD_HUES[i % StripFrames.PAD_HUES.length], values.get(i)[0], 0.5);
            assertEquals(0.8f, values.get(i)[1], 0.01);
        }
    }

    private static Analyzer run(Mat frame, int times) {
        Analyzer analyzer = new Analyzer();
        ControlStrategy strategy = new ControlStrategy();
        strategy.setImageAnalyzer(analyzer);
        // With the cap at 2, the dark case expects exposure steps 1 then 2 and no more.
        strategy.setMaxExposureCompensation(2);
        strategy.start(StripFrames.ROI);
        UrineCheck check = new UrineCheck();
        // The same frame and UrineCheck are passed each time, so every analysis sees identical
        // input.
        for (int i = 0; i < times; i++) {
            strategy.analysis(frame, StripFrames.ROI, ImageLocation.PaperType.Type_14i, check);
        }
        return analyzer;
    }

    @Test
    public void fineFramesGiveOneResultOfFourteenItems() {
        // Two more frames than FINE_FRAMES are sent, yet only FINE_FRAMES states and one result
        // are expected, so the frames after the result report nothing.
        Analyzer analyzer = run(StripFrames.frame(1, 0), ControlStrategy.FINE_FRAMES + 2);
        assertEquals(ControlStrategy.FINE_FRAMES, analyzer.states.size());
        assertTrue(analyzer.states.stream().allMatch(state -> state == 0));
        assertEquals(1, analyzer.results.size());
        List<List<float[]>> frames = analyzer.results.get(0);
        assertEquals(ControlStrategy.FINE_FRAMES, frames.size());
        for (List<float[]> items : frames) {
            assertEquals(14, items.size());
            assertEquals(6, items.get(13).length);
        }
    }

    @Test
    public void blurredDarkAndCutStripsGiveTheirStateAndNoResult() {
        // Blur 15 averages d from −7 to 7 along rows, then along columns, smearing the pad edges.
        Analyzer blurred = run(StripFrames.frame(1, 15), ControlStrategy.FINE_FRAMES);
        assertEquals(ControlStrategy.STATE_NOT_CLEAR, (int) blurred.states.get(0));
        assertTrue(blurred.results.isEmpty());

        // Gain 0.2 takes the background from 90 to 18 and the strip from 240 to 48.
        Analyzer dark = run(StripFrames.frame(0.2, 0), ControlStrategy.FINE_FRAMES);
        assertEquals(ControlStrategy.STATE_DARK, (int) dark.states.get(0));
        assertEquals(List.of(1, 2), dark.exposures);
        assertTrue(dark.results.isEmpty());

        // The strip spans x 0 to 720, so both ends fall outside the ROI's x 36 to 684.
        Analyzer cut = run(StripFrames.mat(StripFrames.rgba(1, 0, 0, StripFrames.WIDTH)), ControlStrategy.FINE_FRAMES);
        assertEquals(ControlStrategy.STATE_ENDS_NOT_IN_VIEW, (int) cut.states.get(0));
        assertTrue(cut.results.isEmpty());
    }
}
