package com.veltafen.beaconmanager.Misc;

import com.veltafen.beaconmanager.R;

import java.util.HashMap;
import java.util.Map;

/*
 * This class calculates the battery level and signal level based on the information supplied.
 * To Calculate the levels first define the upper and lower limits by using setter method.
 */

public class LevelsCalculator {
    private Double BatteryUpperLimit = 3.0d;    // Battery Voltage Limit Upper Bound
    private Double BatteryLowerLimit = 1.8d;    // Battery Voltage Limit Lower Bound
    private int SignalUpperLimit = -25;     // RSSI Limit Upper Bound
    private int SignalLowerLimit = -110;    //RSSI Limit Lower Bound

    /**
     * Maps an RSSI in dBm to a percentage from 1 to 100. An RSSI missing from the table reads as
     * 0.
     */
    public Map<Integer, Integer> SignalPerc;

    public LevelsCalculator(){

        /* The lookup table is built in updateSignalLookupTable method using the
         *  default signal limits.
         */
        updateSignalLookupTable(SignalUpperLimit, SignalLowerLimit);
    }

    /**
     * Changes the battery level boundary. default is 3.0 to 1.8
     * @param UpperLimit the battery level Upper Limit
     * @param LowerLimit the battery level lower limit.
     */
    public void setBatteryLimits(Double UpperLimit, Double LowerLimit){
        this.BatteryUpperLimit = UpperLimit;
        this.BatteryLowerLimit = LowerLimit;
    }

    /**
     * Changes the signal level boundary. default Upper => -25 and Lower => -110.
     * The signal strength readings of -110 and -25 dBm represent the weakest and strongest readings
     * @param UpperLimit the signal level Upper Limit
     * @param LowerLimit the signal level lower limit.
     */
    public void setSignalLimits(int UpperLimit, int LowerLimit){
        this.SignalUpperLimit = UpperLimit;
        this.SignalLowerLimit = LowerLimit;
        SignalPerc = null;
        updateSignalLookupTable(SignalUpperLimit, SignalLowerLimit);
    }

    /**
     * Calculates the Signal Level drawable based on linear approximation method.
     * @param currentRssi The current RSSI value of beacon.
     * @return The respective signal level drawable e.g R.drawable.signal1 = low signal, R.drawable.signal5 = excellent signal
     */
    public int getSignalDrawable(int currentRssi){

        // With default limits, -60 dBm maps to 58%, which gives signal3. Any value of -110 or
        // lower reads 0 and gives signal1.
        int signalLevel = calculateSignalStrength(currentRssi);
        if(signalLevel > 79)
            return R.drawable.signal5;
        else if(signalLevel > 69)
            return R.drawable.signal4;
        else if(signalLevel > 49)
            return R.drawable.signal3;
        else if(signalLevel > 29)
            return R.drawable.signal2;
        else
            return R.drawable.signal1;
    }

    /**
     * Calculates the Battery Level drawable based on linear approximation method.
     * @param currentVoltage The current Battery Voltage value of beacon.
     * @return The respective Battery level drawable e.g R.drawable.battery1 = below 20%, R.drawable.battery5 = above 70%
     */
    public int getBatteryDrawable(double currentVoltage){
        int batStrength = calculateBatteryStrength(currentVoltage);
        // Exactly 20 gives battery2, while the other steps need strictly more than their bound.
        if(batStrength > 70)
            return R.drawable.battery5;
        else if(batStrength > 50)
            return R.drawable.battery4;
        else if(batStrength > 30)
            return R.drawable.battery3;
        else if(batStrength >= 20)
            return R.drawable.battery2;
        else
            return R.drawable.battery1;
    }

    /**
     * With the default limits the range is 1.2 V. For example, 2.7 V gives (0.9 / 1.2) * 100 =
     * 75%. Below the lower limit the result is negative, and the int cast truncates.
     */
    public int calculateBatteryStrength(double Voltage){
        if(Voltage > 3.0){
            Voltage = 3.0d;
        }
        Double range = BatteryUpperLimit - BatteryLowerLimit; // If you want to re-adjust the level boundaries, just change the values or comment out the if statements
        return (int)(((Voltage - BatteryLowerLimit) / range) * 100);
    }

    public int calculateSignalStrength(int RSSI_value){

        // An RSSI above the upper limit is looked up as the upper limit.
        if(RSSI_value > SignalUpperLimit){
            RSSI_value = SignalUpperLimit; // If RSSI not in range set to max value i.e the upper limit
        }
        Integer SignalStrenght = SignalPerc.get(RSSI_value);
        if(SignalStrenght == null){
            return 0;
        }else {
            return SignalStrenght;
        }
    }

    /**
     * Builds the RSSI to percentage lookup table; setSignalLimits drops the old one first. Default
     * signal strength limits are -25 and -110
     */
    public void updateSignalLookupTable(int signalUpperLimit, int signalLowerLimit){

        double Range = (double) signalUpperLimit - signalLowerLimit;

        double OnePercentRange = (Range / 100);
        // The table is filled only while the map is null.
        if(SignalPerc == null) {
            SignalPerc = new HashMap<>();
            // Several percentages can truncate to one RSSI, and the later put keeps the higher
            // one. For example, i = 6 and i = 7 both give -104, which maps to 7.
            for (int i = 1; i <= 100; i++) {
                SignalPerc.put((int)(signalLowerLimit + (OnePercentRange * i)), i); // (signalLowerLimit + (OnePercentRange * i)) is the RSSI value that is going to be mapped to a percentage value "i"
            }
        }
    }
}
