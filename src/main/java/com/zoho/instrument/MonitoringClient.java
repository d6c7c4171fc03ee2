/*
 * Keeps one StatsClient per holder type in a static map. setClient must be called before
 * initialize, which fails when no client is registered and otherwise initializes every registered
 * client.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class MonitoringClient {
    private static Map<MetricHolder.MetricHolderType,StatsClient> clients = new HashMap();

    public static void initialize() throws Exception {
        // InstrumentManager is initialized before the empty check, so it runs even when initialize
        // then throws.
        InstrumentManager.initialize();
        if(clients.isEmpty()){
            throw new Exception("Client Implementation not setted.invoke setClient method first");
        }
        for(StatsClient client:clients.values()){
            client.initialize();
        }
    }
    public static void setClient(MetricHolder.MetricHolderType type,StatsClient statsClient){
        clients.put(type,statsClient);
    }
    public static StatsClient getClient(MetricHolder.MetricHolderType type){
       return clients.get(type);
    }
    public static void sendUDPDropStats()  throws Exception{
        for(StatsClient statsClient:clients.values()){
            statsClient.sendUdpDropStats();
        }
    }
}
