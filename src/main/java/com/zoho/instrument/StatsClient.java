/*
 * Receives marshalled metric bytes; one is registered per holder type in MonitoringClient.
 */
package com.zoho.instrument;

public interface StatsClient {
    public void initialize() throws Exception;
    public void send(byte[] data)  throws Exception;
    public void sendUdpDropStats() throws Exception;
}
