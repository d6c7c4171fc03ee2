/*
 * Round-trips a request and a stats list through the MessagePack Marshaller and the
 * JsonMarshaller. It reads a hand-built version-zero stats payload with text keys, and checks
 * ObjectMapper's call codes and InstrumentUtil's address helpers.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.dfs.DFSCall;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.msgpack.MessagePack;

class MarshallerTest {

    /**
     * Request from 1000 for 50 ms; the DFS call starts at 10 for 5 ms. After a round trip they are
     * expected as 1000 + 10 = 1010 and 1010 + 5 = 1015.
     */
    static Request request() {
        Request req = new Request();
        req.setStartTime(1000);
        req.setDuration(50);
        req.setCallType("RQ");
        DFSCall dfs = DFSCall.newInstance("/p", DFSCall.READ);
        dfs.setCallType("DF");
        dfs.setStartTime(10);
        dfs.setDuration(5);
        APPCall app = new APPCall();
        app.setCallType("AP");
        app.setStartTime(20);
        req.addCall(dfs);
        req.addCall(app);
        return req;
    }

    /**
     * Declaring assertSame here hides every statically imported Assertions.assertSame inside this
     * class.
     */
    static void assertSame(Request back) {
        assertEquals(1050, back.getEndTime());
        // Only the DFS call is counted as remote.
        assertEquals(1, back.getNoOfRemoteCalls());
        DFSCall dfs = (DFSCall) back.getRemoteCalls().get(0);
        assertEquals("/p", dfs.getPath());
        assertEquals(1010, dfs.getStartTime(), "call starts come back absolute");
        assertEquals(1015, dfs.getEndTime());
        assertTrue(back.getRemoteCalls().get(1) instanceof APPCall);
    }

    @Test
    void requestsRoundTripThroughMessagePackAndJson() throws Exception {
        assertSame((Request) Marshaller.unmarshall(Marshaller.marshall(request())));
        String json = new String(JsonMarshaller.marshall(request()), "UTF-8");
        // The first three characters of the JSON output go in as the second argument, and the rest
        // as the first.
        assertSame((Request) JsonMarshaller.unmarshall(json.substring(3), json.substring(0, 3)));
    }

    @Test
    void statsRoundTrip() throws Exception {
        StatsVO vo = new StatsVO();
        vo.setParamName("p1");
        vo.setTime(5);
        vo.setValue(2.5);
        vo.setScope(Stats.Scope.JVM.ordinal());
        List<StatsVO> list = new LinkedList<>();
        list.add(vo);
        List back = (List) Marshaller.unmarshall(Marshaller.marshall(list));
        assertEquals("p1", ((StatsVO) back.get(0)).getParamName());
        assertEquals(2.5, ((StatsVO) back.get(0)).getValue());
    }

    @Test
    void versionZeroStatsWithTextKeysAreRead() throws Exception {
        // The keys are StatsVO's field codes written as strings. The result is a list holding the
        // StatsVO first and the port last.
        Map<String, Object> stat = Map.of(String.valueOf(StatsVO.PARAM), "p0", String.valueOf(StatsVO.VALUE), 1.5);
        Map<String, Object> outer = Map.of("metr0", new MessagePack().write(stat), "nm", 1, "dt", "par", "por", 8080);
        List back = (List) Marshaller.unmarshall(new MessagePack().write(outer));
        assertEquals("p0", ((StatsVO) back.get(0)).getParamName());
        assertEquals(1.5, ((StatsVO) back.get(0)).getValue());
        assertEquals(8080, back.get(1), "the port comes last");
    }

    @Test
    void callCodesAndAddressConversion() throws Exception {
        assertEquals("AP", ObjectMapper.getCodeForClass(APPCall.class));
        // The display-name map is keyed by Long, so the code is cast.
        assertEquals("APP", ObjectMapper.getDisplayNameMap().get((long) ObjectMapper.APP_CALL_TYPE));
        int ip = InstrumentUtil.getIpAsInteger("192.168.1.10");
        assertEquals("192.168.1.10", InstrumentUtil.getIntIpAsString(ip));
        assertTrue(InstrumentUtil.checkIsIP("10.0.0.1"));
        assertFalse(InstrumentUtil.checkIsIP("svc.test"));
    }
}
