package com.eldevel.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.eldevel.reactnative.FileOpenerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {

    @Test
    public void opensAnExistingFileThroughTheProviderAndRejectsAMissingOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileOpenerModule module = new FileOpenerModule(new ReactHost(app));
        File file = new File(app.getFilesDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4".getBytes());
        }

        ReactHost.RecordingPromise opened = new ReactHost.RecordingPromise();
        module.open(file.getPath(), "application/pdf", opened);
        assertEquals("Open success!!", opened.value);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content", started.getData().getScheme());
        assertEquals("com.thinmedtech.ckd.provider", started.getData().getAuthority());
        assertEquals("application/pdf", started.getType());

        ReactHost.RecordingPromise missing = new ReactHost.RecordingPromise();
        module.open(new File(app.getFilesDir(), "none.pdf").getPath(), "application/pdf", missing);
        assertTrue(missing.rejected);
        assertEquals("1", missing.code);
    }
}
