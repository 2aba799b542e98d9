package com.meldetec.rutando.jg.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** A binary download that finds part of its file on disk asks for the rest from "posicion". */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResumeDownloadTest {
    private ServerFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ServerFixture();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** Sends the request and waits for its answer; returns it, or null on an error. */
    private HttpResponse send(ProjectManager manager, HttpRequest request) throws Exception {
        final HttpResponse[] result = new HttpResponse[1];
        final boolean[] done = new boolean[1];
        request.setListener(new RequestListenerAdapter() {
            @Override public void onSuccess(HttpRequest r, HttpResponse response) { result[0] = response; done[0] = true; }
            @Override public void onError(HttpRequest r, int kind, int code, ParamMap params) { done[0] = true; }
        });
        manager.getRequestManager().submit(request);
        fixture.await(() -> done[0]);
        return result[0];
    }

    private HttpRequest catalogueDownload(String code, File file) {
        HttpRequest request = new HttpRequest(1, 1, HttpRequest.createParams("tipo", "downloadData", "id", "0", "codDescarga", code));
        request.setFile(file);
        request.setResume(true);
        return request;
    }

    @Test
    public void partialFileIsCompletedFromItsLength() throws Exception {
        ProjectManager manager = fixture.startApp();
        HttpResponse info = send(manager, new HttpRequest(0, 1, HttpRequest.createParams("tipo", "updateInfoData", "id", "0",
                "fromDataVersion", "0", "toDataVersion", "1", "compatible", "1")));
        String code = info.getString("codDescarga", "");
        File whole = new File(fixture.context.getCacheDir(), "whole.tmp");
        File part = new File(fixture.context.getCacheDir(), "part.tmp");

        send(manager, catalogueDownload(code, whole)).setKeepPartial(true);
        byte[] expected = Files.readAllBytes(whole.toPath());
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(Arrays.copyOf(expected, expected.length / 2));
        }
        HttpResponse rest = send(manager, catalogueDownload(code, part));
        rest.setKeepPartial(true);

        assertEquals(info.getInt("tamDescarga", 0), expected.length);
        assertArrayEquals(expected, Files.readAllBytes(part.toPath()));
        assertEquals(1f, rest.getProgress(), 0f);
    }
}
