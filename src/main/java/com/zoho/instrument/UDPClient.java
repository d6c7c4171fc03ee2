/*
 * Sends metric byte arrays as UDP datagrams to a configured host and port. initialize must succeed
 * first; until then send returns without doing anything. Payloads over 65000 bytes are counted
 * instead of sent, and sendUdpDropStats reports and resets that count as a metric in the
 * dispatcher's holder.
 */
package com.zoho.instrument;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDPClient implements StatsClient {

	private String ip;
	private Integer remoteServerPort;
	private DatagramSocket datagramSocket;
	private InetAddress remoteServerAddress;
	private AtomicLong packetDrops = new AtomicLong();
	boolean initialized;
	private static Logger logger = Logger.getLogger(UDPClient.class.getName());
	public UDPClient(String ip,int port)
	{
		this.ip = ip;
		remoteServerPort = port;
	}

	public void initialize () throws Exception
	{
		if(ip == null || remoteServerPort == null )
		{
			throw new Exception("Configure monitoring server's ip and port and restart");
		}
		remoteServerAddress = InetAddress.getByName(ip);
		// Opened only once the address has resolved, so a failed initialize leaves no socket open.
		datagramSocket = new DatagramSocket();
		// Set only once the address has resolved.
		initialized = true;
	}

	@Override
	public void send(byte[] data) throws Exception {
		if(!initialized)
		{
			return;
		}
		// The limit stays below the 65507-byte maximum UDP payload over IPv4.
		if(data.length >65000)
		{
			packetDrops.incrementAndGet();
			logger.log(Level.INFO ,"Metrics size reached greater than 65000.packet dropped.Metric size"+data.length);
			return;
		}
		
		try
		{
			DatagramPacket datagramPack = new DatagramPacket(data,data.length, remoteServerAddress, remoteServerPort);
			datagramSocket.send(datagramPack);
		}
		catch(Exception exc)
		{
			// Send failures are logged, not rethrown, so the caller carries on.
			logger.log(Level.INFO, "Exception while sending metrics to server--metrics size: "+data.length, exc);
		}
		
	}
	
	public void sendUdpDropStats()
	{
		// getAndSet reads and clears in one atomic step, so drops counted later go into the next
		// report; with NONE aggregation the timestamp is not rounded.
		long udpDropStats = packetDrops.getAndSet(0);
		TimeSeriesDispatcher.getStatsHolder().add("MI_UDP_DROPS>64k_"+remoteServerPort, System.currentTimeMillis(), udpDropStats, StatsVO.AggregationPolicy.NONE.ordinal(), Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);
	}
	
	public static void checkThePacket(byte[] data)
	{
		byte b[] = new byte[65000];
		int i = 0;
		for(int j=0; j<data.length;)
		{
			for(i=0; i<65000 && j<data.length;i++)
			{
				b[i] = data[j];
				j++;
			}
		}
		
	}
}
