/*
 * Holds one metric record as a map from small integer field codes to values, with typed accessors
 * over it. Enum fields are stored by ordinal. Some getters supply defaults for missing fields:
 * aggregation SUM, count 1 and space SERVICE.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StatsVO {
	/**
	 * Field codes used as keys in valueMap.
	 */
	public final static Integer  PARAM=1;
	public final static Integer SCOPE=2;
	public final static Integer  VALUE=3;
	public final static Integer TIME=4;
	public final static Integer AGGREGATION_POLICY=5;
	public final static Integer COUNT=6;
	public final static Integer SPACE=7;

	Map<Integer,Object> valueMap=new HashMap<Integer,Object>();
	/**
	 * Codes that isCompressable reports as true; only PARAM is registered.
	 */
	private static Set<Integer> payLoadEntries = new HashSet<Integer>();
	static
	{
		payLoadEntries.add(PARAM);
	}
	
	public String getParamName(){
		return (String)valueMap.get(PARAM); 
	}
	public void setParamName(String paramName){
		 valueMap.put(PARAM,paramName); 
	}
	
	public int getScope(){
		return (Integer)valueMap.get(SCOPE);
	}
	
	public void setScope(Integer scopeValue){
		valueMap.put(SCOPE,scopeValue); 
	}
	
	public double getValue(){
		// Parsing goes through toString, so any stored number type works, e.g. Double 2.5 becomes
		// "2.5" and then 2.5; a missing value throws NullPointerException.
		return Double.valueOf(valueMap.get(VALUE).toString());
	}
	public void setValue(double value){
		valueMap.put(VALUE,value); 
	}
	
	public long getTime(){
		return Long.valueOf(valueMap.get(TIME).toString());
	}
	public void setTime(long time){
		valueMap.put(TIME,time);
	}
	
	public void setAggrType(int aggregationPolicy){
		valueMap.put(AGGREGATION_POLICY,aggregationPolicy);
	}
	
	public int getAggrType(){
		return valueMap.get(AGGREGATION_POLICY)==null?AggregationPolicy.SUM.ordinal():(Integer)valueMap.get(AGGREGATION_POLICY);
	}
	
	public void setCount(int count){
		valueMap.put(COUNT,count);
	}
	public int getCount(){
		// A missing count means one sample.
		return valueMap.get(COUNT)==null?1:(Integer)valueMap.get(COUNT);
	}
	
	static boolean isCompressable(Integer key){
		return payLoadEntries.contains(key);
	}
	
	public enum AggregationPolicy{
		SUM,AVG,NONE
	}
	public enum Space{
		SERVICE,FRAMEWORK,COMP_FAILURE
	}
	/**
	 * Cached once, because values() returns a fresh array on each call.
	 */
	private static Space[] spaceArray = Space.values();
	public void setSpace(int space)
	{
		valueMap.put(SPACE, space);
	}
	
	public Space getSpace()
	{
		// The ordinal indexes the enum array, e.g. 2 gives COMP_FAILURE; a missing entry gives
		// SERVICE.
		int ordinal = valueMap.get(SPACE) == null ? 0 : (Integer)valueMap.get(SPACE);
		return spaceArray[ordinal];
	}
	@Override
	public String toString() {
		return valueMap.toString();
	} 
	
}
