package com.pelvera.internal;

/**
 * cluster object for various "notable" telemetry from every beacon advertisement;
 * must be a new instance for each advertisement
 */
class BeaconTelemetry {
    public Integer transmissionPower;
    public Integer batteryLevel;
    public Integer temperature;

    /**
     * Updates this instance with data from another instance,
     * overwriting existing values where not-null value exists
     */
    public BeaconTelemetry update(BeaconTelemetry other) {
        // Only non-null fields overwrite, so older values stay when an advertisement leaves a
        // field out.
        if (other.transmissionPower != null) transmissionPower = other.transmissionPower;
        if (other.batteryLevel != null) batteryLevel = other.batteryLevel;
        if(other.temperature!=null) temperature = other.temperature;

        // Returns this so calls can be chained.
        return this;
    }

    @Override
    public String toString() {
        return "Power:" + (transmissionPower != null ? transmissionPower : "(null)") +
                " Battery:" + (batteryLevel != null ? batteryLevel : "(null)") +
                " Temp:" + (temperature != null ? temperature : "(null)");
    }
}
