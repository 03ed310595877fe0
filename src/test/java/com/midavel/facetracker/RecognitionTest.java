package com.midavel.facetracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    private final MockWebServer server = new MockWebServer();
    private KioskHost host;

    @Before
    public void setUp() throws Exception {
        server.start();
        host = new KioskHost();
        host.start(server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void aLiveFaceIsIdentified() throws Exception {
        host.recognise(server, "{\"id\":7,\"full_name\":\"Anna Petrova\",\"workday_status\":\"CLOSED\"}");
        RecordedRequest request = server.takeRequest();
        String body = request.getBody().readUtf8();
        System.out.println(body.substring(0, 400));
        assertTrue(body.contains("identify"));
    }
}
