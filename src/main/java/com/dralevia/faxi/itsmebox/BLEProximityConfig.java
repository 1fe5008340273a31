/*
 * Holds the settings for the RSSI proximity check in BLEAccessControl: the polling interval, the
 * number of counted readings needed, the minimum RSSI a reading must reach to count, and how many
 * weaker readings are let through.
 */
package com.dralevia.faxi.itsmebox;

public class BLEProximityConfig {
	// RSSI Proximity parameters
    private int rssiIntervalMillisec = 1670;
	private int numReading = 5;
	private int proximitySignalMaxRange = -100;
	private int tolerance = 0;

    /**
     * Static builder for creating a BLEProximityConfig using default values.
     *
     * @return Default BLEProximityConfig.
     */
    public static BLEProximityConfig withDefaultConfig() {
        return new BLEProximityConfig();
    }

    public int getReadingIntervalMillisec() {
		return rssiIntervalMillisec;
	}

    public void setReadingIntervalMillisec(int rssiIntervalMillisec) {
		this.rssiIntervalMillisec = rssiIntervalMillisec;
	}

	public int getNumReading() {
		return numReading;
	}

	public void setNumReading(int numReading) {
		this.numReading = numReading;
	}

	public int getProximitySignalMaxRange() {
		return proximitySignalMaxRange;
	}

	public void setProximitySignalMaxRange(int proximitySignalMaxRange) {
		this.proximitySignalMaxRange = proximitySignalMaxRange;
	}

	public int getTolerance() {
		return tolerance;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}
}
