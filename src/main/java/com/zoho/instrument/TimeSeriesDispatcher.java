/*
 * A timer task drains the shared StatsHolder into StatsVO records and hands them to a LINE
 * MetricHolder in batches of at most 50. The static initializer schedules it, so loading the class
 * starts the timer. Producers call add, which feeds the same holder that run empties.
 */
package com.zoho.instrument;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class TimeSeriesDispatcher extends TimerTask{

	private static final int MAX_PARAMS_PER_PACKET = 50;
	private static Logger logger = Logger.getLogger(TimeSeriesDispatcher.class.getName());
	private static StatsHolder<String> holder=new StatsHolder<String>();
	private static MetricHolder holderForLine=new MetricHolder(MetricHolder.MetricHolderType.LINE);
	
	static
	{
		initialize();
	}

	private static void initialize(){
		Timer timer=new Timer("TimeSeriesDispatcher", true);
		// First run after 2 seconds, then every 10 seconds.
		timer.schedule(new TimeSeriesDispatcher(), 2000, 10000);
	}

	@Override
	public void run() {
		try {
			List<StatsVO> list = new LinkedList<StatsVO>();
			ConcurrentHashMap<StatsHolder.Key<String>, StatsHolder.Value> map = holder.map;
			Set<Map.Entry<StatsHolder.Key<String>, StatsHolder.Value>> set = map.entrySet();
			Iterator<Map.Entry<StatsHolder.Key<String>, StatsHolder.Value>> it = set.iterator();
			while (it.hasNext()) {
				Map.Entry<StatsHolder.Key<String>, StatsHolder.Value> entry = it.next();
				// The entry is removed before it is copied, so a later add for the same key makes
				// a fresh Value that the next run sends.
				it.remove();
				StatsHolder.Key<String> key = entry.getKey();
				StatsHolder.Value value = entry.getValue();
				StatsVO vo = new StatsVO();
				vo.setParamName(key.param);
				vo.setTime(key.roundedTime);
				vo.setValue(value.value);
				vo.setAggrType(value.aggr_type);
				vo.setScope(value.scope.ordinal());
				vo.setCount(value.count);
				vo.setSpace(value.space.ordinal());
				list.add(vo);
				// Example with 120 entries: batches of 50 and 50 go out here, and the last 20 go
				// out after the loop.
				if(list.size() >= MAX_PARAMS_PER_PACKET)
				{
					list = putInSendQueue(list);
				}
			}
			// Flushes the remainder, which may be empty.
			list = putInSendQueue(list);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Exception while processing time series data ", e);
		}
		
	}
	
	private static List<StatsVO> putInSendQueue(List<StatsVO> list)
	{
		holderForLine.addMetrics(list);
		// The caller swaps in this new list, so the batch already handed over is never appended
		// to.
		return new LinkedList<StatsVO>();
		
	}

	public static void add(String param, long time, double d, StatsVO.AggregationPolicy aggr_type, Stats.Scope scope, StatsVO.Space space){
		holder.add(param,time,d,aggr_type.ordinal(),scope,space);
	}
	public static StatsHolder<String> getStatsHolder(){
		return holder;
	}
	
	static MetricHolder getMetricHolder(){
		return holderForLine;
	}
}
