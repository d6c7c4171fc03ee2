/*
 * Describes one distributed file system call as a Call whose inherited valueMap holds the path,
 * operation, byte counts, cluster and data node addresses, and name node and data node times. Each
 * field is stored under a private integer code. newInstance fills in the path and operation, and
 * start tags the call with the code ObjectMapper assigns to this class. The numeric getters return
 * 0 when a field was never set.
 */
package com.zoho.instrument.dfs;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class DFSCall extends Call {
	
	
	/**
	 * Private keys into valueMap; they are separate from the operation codes below.
	 */
	private final static Integer  READBYTES = 1;
	private final static Integer  WRITEBYTES = 2; 
	private final static Integer  PATH = 3;
	private final static Integer  OPERATION = 4;
	private final static Integer  CLUSTERIP = 5;
	private final static Integer  DNIPS = 6;
	private final static Integer NNTIME = 7;
	private final static Integer DNTIME = 8;
	
	
	/**
	 * Operation codes passed to newInstance or setOperation.
	 */
	public final static Integer  READ = 1;
	public final static Integer  WRITE = 2;
	public final static Integer  UPDATE = 3;
	public final static Integer  DELETE = 4;
	
	public static DFSCall newInstance(String path,Integer operation)
	{
		DFSCall call = new DFSCall();
		call.setPath(path);
		call.setOperation(operation);
		return call;
	}
	
	@Override
	public void start() {
		super.start();
		// The call type is set after the base start has run.
		this.setCallType(ObjectMapper.getCodeForClass(DFSCall.class));
	}
	
	public long getReadBytes(){
		// Parsing goes through toString, so any stored number type works, e.g. Integer 512 gives
		// 512L; a missing field gives 0.
		return valueMap.get(READBYTES)==null?0:Long.valueOf(valueMap.get(READBYTES).toString());
	}
	
	public void setReadBytes(long readBytes){
		valueMap.put(READBYTES,new Long(readBytes)); 
	}
	
	public long getWriteBytes(){
		return valueMap.get(WRITEBYTES)==null?0:Long.valueOf(valueMap.get(WRITEBYTES).toString());
	}
	
	public void setWriteBytes(long writeBytes){
		valueMap.put(WRITEBYTES,new Long(writeBytes)); 
	}
	
	
	public String getPath(){
		return (String)valueMap.get(PATH);
	}
	
	public void setPath(String path){
		valueMap.put(PATH,path); 
	}
	
	public String getClusterIP(){
		return (String)valueMap.get(CLUSTERIP);
	}
	
	public void setClusterIP(String clusterIP){
		valueMap.put(CLUSTERIP,clusterIP); 
	}
	
	public String getDataNodeIPs(){
		return (String)valueMap.get(DNIPS);
	}
	
	public void setDataNodeIPs(String datanodeIPs){
		valueMap.put(DNIPS,datanodeIPs); 
	}
	
	public Integer getOperation()
	{
		// Returns null when the field was never set, unlike the numeric getters.
		return (Integer)valueMap.get(OPERATION);
	}
	
	public void setOperation(Integer operation)
	{
		valueMap.put(OPERATION, operation);
	}
	
	public long getNNTime()
	{
		return valueMap.get(NNTIME)==null?0:Long.valueOf(valueMap.get(NNTIME).toString());
	}
	
	public void setNNTime(long nnTime)
	{
		valueMap.put(NNTIME,new Long(nnTime));
	}
	
	public long getDNTime()
	{
		return valueMap.get(DNTIME)==null?0:Long.valueOf(valueMap.get(DNTIME).toString());
	}
	
	public void setDNTime(long dnTime)
	{
		valueMap.put(DNTIME,new Long(dnTime));
	}
	
	public String toString()
	{
		// Built through the getters, so unset numbers print as 0 and unset strings as null.
		return "Path : " + getPath() + " Operation : " + getOperation() + " Read Bytes : " + getReadBytes() + " Write Bytes : " + getWriteBytes() + " Cluster IP : "+getClusterIP()+" NN Time : "+getNNTime()+" DN Time : "+getDNTime();
	}

}
