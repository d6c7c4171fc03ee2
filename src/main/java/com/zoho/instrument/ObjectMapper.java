/*
 * Registers call classes against short codes, numeric call types and display names, and creates
 * call objects from a map by their code. addMappings fills three maps together: class to code,
 * code to class plus numeric type, and numeric type to display name. The static block registers
 * the built-in kinds when the class loads.
 */
package com.zoho.instrument;

import com.zoho.instrument.dfs.DFSCall;
import com.zoho.instrument.dns.DNSCall;
import com.zoho.instrument.http.HTTPCall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ObjectMapper {
    public static final int APP_CALL_TYPE = 0;
    public static final int HTTP_CALL_TYPE = 1;
    public static final int DNS_CALL_TYPE = 2;
    public static final int DFS_CALL_TYPE = 3;
    public static final int SQL_CALL_TYPE = 4;
    public static final int CONNECTION_CALL_TYPE = 5; public static final int HTTPS_CALL_TYPE = 6;
    public static final int REQ_CALL_TYPE = 7;


    private static ConcurrentHashMap<String, Attachment> code_class = new ConcurrentHashMap<String, Attachment>();
    private static ConcurrentHashMap<Class, String> class_code = new ConcurrentHashMap<Class, String>();
    private static ConcurrentHashMap<Long,String> callTypeVsDisplayName = new ConcurrentHashMap<Long, String>();

    private static Logger logger = Logger.getLogger(ObjectMapper.class.getName());

    static {
        addMappings(Request.class, "RQ", REQ_CALL_TYPE,"Request");
        addMappings(HTTPCall.class,"HS",HTTPS_CALL_TYPE,"HTTPS");
        // HTTPCall is registered twice, and both HS and HT create an HTTPCall. This later put
        // overwrites class_code, so getCodeForClass(HTTPCall.class) returns HT.
        addMappings(HTTPCall.class, "HT", HTTP_CALL_TYPE,"HTTP");
        addMappings(DNSCall.class, "DN", DNS_CALL_TYPE,"DNS");
        addMappings(DFSCall.class, "DF", DFS_CALL_TYPE,"DFS");
        addMappings(APPCall.class, "AP", APP_CALL_TYPE,"APP");
    }

    public static void addMappings(Class callClazz,String code,Integer dbCallType,String displayName){
        class_code.put(callClazz,code);
        code_class.put(code,new Attachment(callClazz,dbCallType));
        callTypeVsDisplayName.put((long)dbCallType,displayName);
    }
    public static String getCodeForClass(Class clazz){
        return class_code.get(clazz);
    }

    /**
     * An unregistered code yields a null attachment and a NullPointerException.
     */
    private static Class getClass(String callType)  throws Exception {
        Attachment attachment = code_class.get(callType);
        return attachment.clazz;
    }

    static Call createCall(Map callMap) throws Exception{
        Class clazz = getClass((String)callMap.get(Call.CALL_TYPE));
        // Only the class is chosen from the map. The no-arg constructor builds the call, and no
        // other map values are applied here.
        Call call = (Call)clazz.newInstance();
        return call;
    }
    static class Attachment {
        Class clazz = null;
        int dbCallType = 0;
        Attachment(Class clazz,int dbCallType) {
            this.clazz = clazz; this.dbCallType = dbCallType ;
        }
    }

    public static int getDBCallType(String callType){
        return code_class.get(callType).dbCallType;
    }
    /**
     * Returns the live map, so mappings added later through addMappings show through.
     */
    public static Map<Long, String> getDisplayNameMap(){
        return callTypeVsDisplayName;
    }
}
