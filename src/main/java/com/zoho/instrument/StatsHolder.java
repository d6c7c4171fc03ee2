/*
 * Accumulates metric samples in a concurrent map keyed by parameter, time and service id, summing
 * the value and count of samples that land on the same key. When a sample's aggregation type is
 * not NONE, its timestamp is rounded down to the start of the local minute, so samples within one
 * minute merge into a single Value. Many threads may add at once, while another party drains the
 * public map.
 */
package com.zoho.instrument;

import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class StatsHolder<K> {
	/**
	 * Service id used when the caller gives none.
	 */
	private final static Long UNKNOWN_SERVICE_ID = new Long(0);
	public ConcurrentHashMap<Key<K>, Value> map = new ConcurrentHashMap<Key<K>, Value>();

	public void add(K param, long time, double d, int aggr_type, int count, Long serviceID) {
		// Records a sample carrying count occurrences, with no scope, in the SERVICE space.
		add(param, time, d, aggr_type, null, count, StatsVO.Space.SERVICE, serviceID);
	}
	
	public void add(K param, long time, double d, int aggr_type, Stats.Scope scope, StatsVO.Space space) {
		add(param, time, d, aggr_type, scope, 1, space, UNKNOWN_SERVICE_ID);
	}

	private void add(K param, long time, double d, int aggr_type, Stats.Scope scope, int count,StatsVO.Space space,Long serviceID) {
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// aggregated values are bucketed to the start of their local minute
		if (aggr_type != StatsVO.AggregationPolicy.NONE.ordinal()) {
			// Example with a +5:30 offset (19800000 ms) and time 1000065000: 1019865000 / 60000 =
			// 16997, times 60000 is 1019820000, minus the offset gives 1000020000.
			time = (((time + offset) / (60 * 1000)) * 60 * 1000) - offset;
		} 
		Key<K> key = new Key<K>(param, time, serviceID);
		Value value = new Value(aggr_type);
		// putIfAbsent gives all concurrent callers the same Value per key, and a Value that loses
		// the race is dropped.
		Value prevValue = map.putIfAbsent(key, value);
		value = prevValue == null ? value : prevValue;
		value.scope=scope;
		value.space = space;
		// The sum and count change under the Value's monitor so concurrent increments are not
		// lost, while scope and space are plain writes where the last writer wins.
		synchronized (value) {
			value.value += d;
			value.count += count;
		}
	}

	public static class Value {
		public double value;
		public int  count;
		public int aggr_type;
		public Stats.Scope scope;
		public StatsVO.Space space;
		public Value(int aggr_type) {
			this.aggr_type = aggr_type;
		}
		@Override
		public String toString() {
			return "Value [value=" + value + ", count=" + count + "]";
		}

	}
	public static class Key<K> {
		public K param;
		public long roundedTime;
		public Long serviceID;

		public Key(K param, long time,Long serviceID) {
			this.param = param;
			this.roundedTime = time;
			this.serviceID = serviceID;
		}

		@Override
		public String toString() {
			return "Key [param=" + param + ", roundedTime=" + roundedTime +"]";
		}

		@Override
		public int hashCode() {
			// The long sum is truncated to int, and serviceID is not hashed, although equals
			// compares it when param is non-null.
			return (int) (this.param.hashCode() + this.roundedTime);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Key other = (Key) obj;
			if (param == null) {
				if (other.param != null)
					return false;
			} else if (!param.equals(other.param) || !serviceID.equals(other.serviceID))
				return false;
			if (roundedTime!=other.roundedTime) {
				return false;
			}
			return true;
		}

	}
}
