/*
 * Publishes, for each garbage collector, the collection time spent since the previous call as a
 * JVM-scoped metric with no aggregation. The last cumulative total per collector is kept in a
 * static map keyed by bean name, so the first call reports the full total since JVM start.
 */
package com.zoho.instrument;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GCMetrics {

	private static Map<String, GarbageCollector> nameVsCollector = new HashMap<String, GCMetrics.GarbageCollector>();

	public static void sendGCMetricsToMetricHolder() {

		long currentGCTime = 0;
		long totalGCCollectionTime = 0;

		List<GarbageCollectorMXBean> garbageCollectorBeans = ManagementFactory.getGarbageCollectorMXBeans();

		for (GarbageCollectorMXBean bean : garbageCollectorBeans) {

			GarbageCollector collector = nameVsCollector.get(bean.getName());

			if (collector == null) {

				collector = new GarbageCollector(bean);
				nameVsCollector.put(bean.getName(), collector);
			}

			totalGCCollectionTime = bean.getCollectionTime();

			// A cumulative 120 ms last time and 150 ms now reports 30.
			currentGCTime = totalGCCollectionTime - collector.lastGCCollectionTime;

			TimeSeriesDispatcher.getStatsHolder()
					.add("GC_Collection_Time_" + bean.getName(), System.currentTimeMillis(), currentGCTime,
							StatsVO.AggregationPolicy.NONE.ordinal(), Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);

			collector.lastGCCollectionTime = totalGCCollectionTime;
		}
	}

	static class GarbageCollector {

		String collectorName;

		long lastGCCollectionTime;

		GarbageCollector(GarbageCollectorMXBean bean) {

			this.collectorName = bean.getName();
		}

		public long lastCollectionTime() {

			return this.lastGCCollectionTime;
		}

		@Override
		public int hashCode() {
			return collectorName.hashCode();
		}

		@Override
		public boolean equals(Object collector) {

			// Compares against a GarbageCollectorMXBean by name, not another GarbageCollector;
			// nameVsCollector is keyed by String, so it never calls this.
			return collectorName.equals(((GarbageCollectorMXBean) collector).getName());
		}

	}

}
