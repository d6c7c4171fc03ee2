/*
 * Checks that lookups through the name service found by ServiceLoader are recorded, in call order,
 * as DNSCalls on the current instrumented request: a name, a literal address, a reverse lookup and
 * a failing name.
 */
package com.zoho.instrument.dns;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ServiceLoader;
import org.junit.jupiter.api.Test;
import sun.net.spi.nameservice.NameService;
import sun.net.spi.nameservice.NameServiceDescriptor;

/** Needs the loopback DNS server that .ci/run starts on port 15353, serving svc.test as 127.0.0.7. */
class NameServiceTest {

    @Test
    void lookupsThroughTheRegisteredNameServiceAreRecorded() throws Exception {
        // findFirst().get() throws NoSuchElementException, failing the test, if no descriptor is
        // registered.
        NameServiceDescriptor descriptor = ServiceLoader.load(NameServiceDescriptor.class).findFirst().get();
        assertEquals("dns", descriptor.getProviderName());
        NameService names = descriptor.createNameService();

        InstrumentManager.startInstrumentation();
        Request req = InstrumentManager.getCurrentRequest();
        try {
            InetAddress[] found = names.lookupAllHostAddr("svc.test");
            assertEquals("127.0.0.7", found[0].getHostAddress());
            assertEquals("svc.test", found[0].getHostName());
            // The literal address still counts as a recorded call, index 1 of the four.
            assertEquals("10.1.2.3", names.lookupAllHostAddr("10.1.2.3")[0].getHostAddress());
            assertEquals("svc.test", names.getHostByAddr(new byte[] { 127, 0, 0, 7 }));
            assertThrows(UnknownHostException.class, () -> names.lookupAllHostAddr("nowhere.test"));
        assertEquals(4, req.calls.size());
        DNSCall reverse = (DNSCall) req.calls.get(2);
        assertTrue(reverse.isReverseLookup());
        // The reverse call's domain is the dotted address, not its in-addr.arpa name.
        assertEquals("127.0.0.7", reverse.getDomain());
        DNSCall unknown = (DNSCall) req.calls.get(3);
        assertEquals("nowhere.test", unknown.getDomain());
        // Failure is recorded as 1, success as 0.
        assertEquals(1, unknown.getISFailed());
        assertEquals(0, req.calls.get(0).getISFailed());
        } finally {
            // Runs even when an assertion fails, so started instrumentation is always finished.
            InstrumentManager.finishInstrumentation();
        }
    }
}
