/*
 * Loads configuration files and checks Configuration.isRequestEligibleToSend against the sample's
 * request template. It also checks that a wrong root element and an oversized metric_data_size are
 * refused, while a missing file is accepted.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    /**
     * Builds a SCHEDULE_REQUEST with a given duration and failure flag.
     */
    static Request request(long duration, int failed) {
        Request req = new Request();
        req.setRequestType(Request.requestType.SCHEDULE_REQUEST.ordinal());
        req.setDuration(duration);
        req.setISFailed(failed);
        return req;
    }

    @Test
    void requestIsSentOnlyWhenAValueExceedsItsTemplate(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("instrumentation.xml");
        String sample = new String(Files.readAllBytes(Path.of("src/main/resources/instrumentation.xml")));
        // The sample's APP_REQUEST template is retargeted to SCHEDULE_REQUEST so that the helper's
        // requests match it.
        Files.writeString(file, sample.replace("type=\"APP_REQUEST\"", "type=\"SCHEDULE_REQUEST\""));
        Configuration.load(file.toString());

        assertEquals(5, Configuration.getFromConstantMap(Configuration.Constants.TRACE_LENGTH));
        // A duration of 10 is not sent and 11 is, so the value must strictly exceed the
        // template's.
        assertFalse(Configuration.isRequestEligibleToSend(request(10, 0)));
        assertTrue(Configuration.isRequestEligibleToSend(request(11, 0)));
        assertTrue(Configuration.isRequestEligibleToSend(request(5, 1)), "has-error=1 sends failed requests");
        Request marked = request(5, 0);
        marked.markedToSend = true;
        assertTrue(Configuration.isRequestEligibleToSend(marked));
        // A fresh Request keeps its default type, which has no template.
        assertTrue(Configuration.isRequestEligibleToSend(new Request()), "a type without a template is sent");
    }

    @Test
    void badConfigurationsAreRefused(@TempDir Path dir) throws Exception {
        Path wrongRoot = dir.resolve("a.xml");
        Files.writeString(wrongRoot, "<other/>");
        assertThrows(IllegalArgumentException.class, () -> Configuration.load(wrongRoot.toString()));
        Path bigData = dir.resolve("b.xml");
        Files.writeString(bigData, "<instrumentation><Constants metric_data_size=\"40001\"/></instrumentation>");
        assertThrows(IllegalArgumentException.class, () -> Configuration.load(bigData.toString()));
        // A missing file must not throw.
        Configuration.load(dir.resolve("missing.xml").toString());
    }
}
