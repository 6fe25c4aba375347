/*
 * A plain holder of public fields, with no logic.
 */
package com.elsalia.tpms.sensor;

/**
 * One sensor's reading as decoded from its beacon, saved per sensor and broadcast to the screens.
 */
public class SensorRecords {

	/**
	 * Not static, so an instance can only be made through an enclosing SensorRecords.
	 */
	public class ReadingData {
		public String serialNumber;
		public long timeInMillis;
		public float temperature;
		public float pressure;
		public boolean batteryLow;
		// true while the tyre is in alarm; alertStartTime is when that alarm began
		public boolean alerted;
		public long alertStartTime;
		public boolean abnormal;
	}
}
