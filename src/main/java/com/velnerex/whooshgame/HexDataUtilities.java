package com.velnerex.whooshgame;

import androidx.annotation.Keep;

import java.util.LinkedList;

@Keep
public class HexDataUtilities {
	public static final int INT_8_BITS = 2;
    public static final int INT_16_BITS = INT_8_BITS * 2;
    public static final int INT_24_BITS = INT_8_BITS * 3;
    public static final int INT_32_BITS = INT_8_BITS * 4;

    public static final int MAX_QUEUE_COUNT = 5;

    public HexDataUtilities() {
        ResetAllData();
    }

    /**
     * Prefixes every message so these log lines can be told apart from other BTLEConstants output.
     */
    public static void Log(String str) {
        BTLEConstants.Log("HexDataUtilities:: " + str);
    }

    /**
     * Reads only the first flag byte, so a hex string under 2 chars leaves the cadence unchanged.
     */
    public void CalculateCadenceFrom2A5B(String hexString, String sensorName) {
        int byteOffset;
        if (hexString.length() >= INT_8_BITS) {
            String flagTextBinary = BTLEConstants.GetBinaryFromHex(hexString.substring(0, INT_8_BITS), 16);
            flagTextBinary = BTLEConstants.ReverseString(flagTextBinary);

            // Bit 0 - Wheel Revolution Data Present: crank data then starts after the wheel data
            if (flagTextBinary.substring(0, 1).equals("1")) {
                // 14 hex chars is 2 for the flag byte plus 12 for the wheel count and wheel event
                // time.
                byteOffset = 14;
            } else {
                byteOffset = INT_8_BITS;
            }

            // Bit 1 - Crank Revolution Data Present
            if (flagTextBinary.substring(1, 2).equals("1")) {
				// Only crank data updates cadence here; the result goes through the zero
				// smoothing.
				CheckZeroValue((int) GetCadenceValue(hexString, byteOffset, ERevolutionType.E_RevCSCSource), cadenceFrom2A5B, cadenceValuesQueue2A5B);
            }
        }
    }

    public void CalculateCadenceFrom2A63(String hexString, String sensorName) {
    	// Min possible byte length is 4 bytes (8 hex chars)
		if (hexString.length() >= INT_32_BITS) {
			String flagAsBinaryWord = BTLEConstants.GetBinaryFromHex(hexString.substring(0, INT_16_BITS), 32);
			flagAsBinaryWord = BTLEConstants.ReverseString(flagAsBinaryWord);
			// Offsets count hex chars, not bytes: 8 chars is the 2-byte flags plus 2-byte power.
			int byteOffset = INT_32_BITS; // flags and instantaneous power, 8 hex chars
			// bit 0 - pedal power balance - INT_8_BITS hex chars
			if (flagAsBinaryWord.substring(0, 1).equals("1")) {
				byteOffset += INT_8_BITS;
			}
			// bit 2 accumulated torque - INT_16_BITS hex chars
			if (flagAsBinaryWord.substring(2, 3).equals("1")) {
				byteOffset += INT_16_BITS;
			}
			// bit 4 wheel revolution data - INT_16_BITS + INT_32_BITS hex chars
			if (flagAsBinaryWord.substring(4, 5).equals("1")) {
				byteOffset += INT_16_BITS + INT_32_BITS;
			}
			// bit 5 - crank revolution data
			if (flagAsBinaryWord.substring(5, 6).equals("1")) {
				CheckZeroValue((int) GetCadenceValue(hexString, byteOffset, ERevolutionType.E_RevPowerSource), cadenceFrom2A63, cadenceValuesQueue2A63);
			}
		}
    }

    public void CalculateCadenceFrom2AD2(String hexString, String sensorName) {
    	// Min possible byte length is 4 bytes (8 hex chars).
    	if (hexString.length() >= INT_16_BITS * 2) {
			String flagTextBinary = BTLEConstants.GetBinaryFromHex(hexString.substring(0, INT_16_BITS), 32);
			flagTextBinary = BTLEConstants.ReverseString(flagTextBinary);

			// Starts past flags and speed (8 chars), or past flags only (4 chars) when bit 0 is
			// set.
			int byteOffset = INT_32_BITS;
			// bit0 - More Data: when 0, Instantaneous Speed follows the flags; otherwise it is absent
			if (!flagTextBinary.substring(0, 1).equals("0")) {
				byteOffset = INT_16_BITS;
			}
			// bit1 - Average Speed Present
			if (flagTextBinary.substring(1, 2).equals("1")) {
				byteOffset += INT_16_BITS;
			}
			// bit2 Instantaneous Cadence Present
			if (flagTextBinary.substring(2, 3).equals("1")) {
				String instCad = hexString.substring(byteOffset, byteOffset + INT_16_BITS);
				// The raw value is in half-RPM units, so a raw 180 becomes 90 RPM, truncated.
				cadenceFrom2AD2.Value = Math.toIntExact((long) (BTLEConstants.GetDecimalFromHex(instCad) * 0.5f));
			}
		}
    }

    public void CalculateHeartFrom2A37(String hexString, String sensorName) {
		// The flag byte alone is not enough, so the input must be longer than 2 chars.
		if (hexString.length() > INT_8_BITS) {
			String flagTextBinary = BTLEConstants.GetBinaryFromHex(hexString.substring(0, INT_8_BITS), 16);
			flagTextBinary = BTLEConstants.ReverseString(flagTextBinary);

			// bit 0 - Heart Rate Value Format: 0 means the value is UINT8, 1 means UINT16.
			if (flagTextBinary.substring(0, 1).equals("0")) {
				// Heart rate bpm as a single byte (UINT8): check if there's enough bytes in this hex str
				if (hexString.length() < 4) {
					heartRateFrom2A37.Value = 0;
					return;
				}
				String hexStr = hexString.substring(2, 4);
				heartRateFrom2A37.Value = (int) BTLEConstants.GetDecimalFromHex(hexStr);
			} else if (flagTextBinary.substring(0, 1).equals("1")) {
				// Heart rate bpm as a short word (UINT16)
				if (hexString.length() < 6) {
					heartRateFrom2A37.Value = 0;
					return;
				}
				String hexStr = hexString.substring(2, 6);
				heartRateFrom2A37.Value = (int) BTLEConstants.GetDecimalFromHex(hexStr);
			}
		}
    }

    public void CalculatePowerFrom2A63(String hexString, String sensorName) {
		// Only power is read; it sits at hex chars 4 to 7, right after the flags.
		if (hexString.length() >= INT_32_BITS) {
			// skip the INT_16_BITS flags word
			String hexStr = hexString.substring(INT_8_BITS * 2, INT_8_BITS * 4);
			powerFrom2A63.Value = Math.toIntExact(BTLEConstants.GetDecimalFromHex(hexStr));
			// Caps readings at 2500 W, so raw 3000 becomes 2500.
			if (powerFrom2A63.Value >= BTLEConstants.MAX_POWER_VALUE) {
				powerFrom2A63.Value = (int) BTLEConstants.MAX_POWER_VALUE;
			}
		}
    }

    public void CalculatePowerFrom2AD2(String hexString, String sensorName) {
    	// Min possible byte length is 4 bytes (8 hex chars)
		if (hexString.length() >= INT_32_BITS) {
			String flagTextBinary = BTLEConstants.GetBinaryFromHex(hexString.substring(0, INT_16_BITS), 32);
			flagTextBinary = BTLEConstants.ReverseString(flagTextBinary);
			// Each set flag adds an optional field ahead of the instantaneous power value
			int byteOffset = (flagTextBinary.substring(0, 1).equals("0") ? INT_32_BITS : INT_16_BITS);
			if (flagTextBinary.substring(1, 2).equals("1")) {
				byteOffset += INT_16_BITS;
			}
			if (flagTextBinary.substring(2, 3).equals("1")) {
				byteOffset += INT_16_BITS;
			}
			if (flagTextBinary.substring(3, 4).equals("1")) {
				byteOffset += INT_16_BITS;
			}
			if (flagTextBinary.substring(4, 5).equals("1")) {
				// This field is 3 bytes, so it takes 6 hex chars.
				byteOffset += INT_24_BITS;
			}
			if (flagTextBinary.substring(5, 6).equals("1")) {
				byteOffset += INT_16_BITS;
			}
			if (flagTextBinary.substring(6, 7).equals("1")) {
				int endIndex = byteOffset + INT_16_BITS;
				// Without this check a short packet would make substring throw.
				if (endIndex > hexString.length()) {
					return; // not enough data left to reliably parse something
				}

				String instPower = hexString.substring(byteOffset, endIndex);
				powerFrom2AD2.Value = Math.toIntExact(BTLEConstants.GetDecimalFromHex(instPower));
			}
		}
    }

    public void CalculateSpeedFrom2A5B(String hexString, String sensorName) {
    	if (hexString.length() >= INT_8_BITS) {
			String flagTextBinary = BTLEConstants.GetBinaryFromHex(hexString.substring(0, INT_8_BITS), 16);
			flagTextBinary = BTLEConstants.ReverseString(flagTextBinary);

			if (flagTextBinary.substring(0, 1).equals("1")) {
				// Wheel data starts right after the 1-byte flags; GetSpeedValue throws if fewer
				// than 12 chars follow.
				CheckZeroFValue((float) GetSpeedValue(hexString, INT_8_BITS, ERevolutionType.E_RevCSCSource), speedFrom2A5B, speedValuesQueue2A5B);
			}
		}
    }

    public void CalculateSpeedFrom2AD2(String hexString, String sensorName) {
    	// Min possible byte length is 4 bytes (8 hex chars)
    	if (hexString.length() >= INT_32_BITS) {
			String flagTextBinary = BTLEConstants.GetBinaryFromHex(hexString.substring(0, INT_16_BITS), 32);
			flagTextBinary = BTLEConstants.ReverseString(flagTextBinary);

			if (flagTextBinary.substring(0, 1).equals("0")) {
				String instSpeed = hexString.substring(INT_16_BITS, INT_32_BITS);
				// Raw value is in 0.01 units, so a raw 2534 becomes 25, truncated.
				speedFrom2AD2.Value = Math.toIntExact((long) (BTLEConstants.GetDecimalFromHex(instSpeed) * 0.01f));
			}
		}
    }

    /**
     * Keeps at most MAX_QUEUE_COUNT recent readings. Example: stored 10 and a zero arrives after
     * non-zero readings, giving 10 - 2 = 8; once the queue holds only zeros, stored drops to 0.
     */
    public void CheckZeroFValue(float value, MuteableFloat stored, LinkedList<Float> queue) {
        // This prevents jumpy readings by keeping the last readings in a queue: a zero reading
        // lowers the stored value by a fifth while any recent reading was non-zero.

        Float oldVal = null;
        if (value > 0.0f) {
            stored.Value = value;
            oldVal = value;
        } else {
            oldVal = stored.Value;
        }
        queue.add(value); // Always add whatever.

        // Limit queue count
        if (queue.size() > MAX_QUEUE_COUNT) {
            // Drops the oldest reading, keeping the window at five entries.
            queue.remove();
        }

        if (value <= 0.0f) {
            float sum = 0;
            for (int i = 0; i < queue.size(); i++) {
                sum += queue.get(i);
            }
            if (sum > 0) {
                stored.Value = oldVal - (oldVal / MAX_QUEUE_COUNT);
            } else {
                stored.Value = 0.0f;
            }
        }
    }

    /**
     * Integer form of the smoothing; division truncates, so stored 4 and a zero give 4 - 0 = 4,
     * and it stays there until the queue is all zero.
     */
    public void CheckZeroValue(Integer value, MuteableInteger stored, LinkedList<Integer> queue) {
        // This prevents jumpy readings by keeping the last readings in a queue: a zero reading
        // lowers the stored value by a fifth while any recent reading was non-zero.

        Integer oldVal = null;
        if (value > 0) {
            stored.Value = value;
            oldVal = value;
        } else {
            oldVal = stored.Value;
        }
        queue.add(value); // Always add whatever.

        // Limit queue count
        if (queue.size() > MAX_QUEUE_COUNT) {
            queue.remove();
        }

        if (value <= 0) {
            int sum = 0;
            for (int i = 0; i < queue.size(); i++) {
                sum += queue.get(i);
            }
            if (sum > 0) {
                stored.Value = Math.toIntExact(oldVal - (oldVal / MAX_QUEUE_COUNT));
            } else {
                stored.Value = 0;
            }
        }
    }

    /**
     * The CSC and power sources keep separate previous readings so they never mix.
     */
    private double CalculateCrankRPM(long crankRevolutionCount, double crankEventTime, ERevolutionType revType) {
    	long previousCrankRevolutionCount = previousCrankRevolutionCountFromCadence;
    	double previousCrankEvent = previousCrankEventFromCadence;
    	if (revType == ERevolutionType.E_RevPowerSource) {
    		previousCrankRevolutionCount = previousCrankRevolutionCountFromPower;
    		previousCrankEvent = previousCrankEventFromPower;
		}
        double cadence = 0.0;
        // The first reading only sets the baseline and returns 0.
        if (previousCrankRevolutionCount > 0 && crankEventTime > 0.0f) {
            long deltaCrankRevs = crankRevolutionCount - previousCrankRevolutionCount;
            double deltaTime = crankEventTime - previousCrankEvent;

            if (deltaCrankRevs > 0 && deltaTime > 0.0f) {
                // Event times are already in seconds, so 2 revs over 1.5 s gives 80 RPM.
                cadence = ((deltaCrankRevs / deltaTime) * 60.0f);
            }
        }

        // A zero count never replaces the baseline.
        if (crankRevolutionCount > 0) {
        	if (revType == ERevolutionType.E_RevCSCSource) {
            	previousCrankRevolutionCountFromCadence = crankRevolutionCount;
            	previousCrankEventFromCadence = crankEventTime;
			} else {
        		previousCrankRevolutionCountFromPower = crankRevolutionCount;
        		previousCrankEventFromPower = crankEventTime;
			}
		}
        return cadence;
    }

    private double CalculateWheelSpeed(long wheelRevolutionCount, double wheelEventTime, ERevolutionType revType) {
        long previousWheelRevolutionCount = previousWheelRevolutionCountFromCadence;
        double previousWheelEventTime = previousWheelEventTimeFromCadence;
        if (revType == ERevolutionType.E_RevPowerSource) {
        	previousWheelRevolutionCount = previousWheelRevolutionCountFromPower;
        	previousWheelEventTime = previousWheelEventTimeFromPower;
		}
        double speedInMPS;
        if (previousWheelRevolutionCount > 0) {
            long deltaWheelRevs = wheelRevolutionCount - previousWheelRevolutionCount;
            double deltaTime = wheelEventTime - previousWheelEventTime;

            if (deltaWheelRevs > 0 && deltaTime > 0.0f) {
                // The wheel circumference is fixed at 2.160 m.
                double wheelSizeInM = (2160 * 0.001);
                // Event times are already in seconds, so 2 revs over 1.0 s gives 4.32 m/s.
                speedInMPS = (wheelSizeInM * deltaWheelRevs) / deltaTime;
            } else {
                speedInMPS = 0.0f;
            }
        } else {
            speedInMPS = 0.0f;
        }

        if (revType == ERevolutionType.E_RevCSCSource) {
			previousWheelRevolutionCountFromCadence = wheelRevolutionCount;
			previousWheelEventTimeFromCadence = wheelEventTime;
		} else {
			// The power branch writes back its own old values, so its baseline never advances.
			previousWheelRevolutionCountFromPower = previousWheelRevolutionCount;
			previousWheelEventTimeFromPower = previousWheelEventTime;
		}
        return speedInMPS;
    }

    private long GetCadenceValue(String hexString, int byteOffset, ERevolutionType revType) {
    	String crankRev = "00";
    	String lastCrankEvent = "00";
    	// Missing fields fall back to "00", which gives cadence 0.
    	if (hexString.length() >= byteOffset + INT_16_BITS) {
    		crankRev = hexString.substring(byteOffset, byteOffset + INT_16_BITS);
    		byteOffset += INT_16_BITS;
		}
        if (hexString.length() >= byteOffset + INT_16_BITS) {
			lastCrankEvent = hexString.substring(byteOffset, byteOffset + INT_16_BITS);
		}
        // Event time is in 1/1024 s units, turned into seconds here.
        double cadenceVal = CalculateCrankRPM(BTLEConstants.GetDecimalFromHex(crankRev), (BTLEConstants.GetDecimalFromHex(lastCrankEvent) / 1024.0), revType);
        // Caps spikes at 500 RPM.
        if (cadenceVal > 500.0f) {
				cadenceVal = 500.0f;
		}
        return (long) cadenceVal;
    }

    private double GetSpeedValue(String hexString, int byteOffset, ERevolutionType revType) {
    	String wheelRevolutionData = hexString.substring(byteOffset, byteOffset + INT_32_BITS);
		byteOffset += INT_32_BITS;
		String lastWheelEvent = hexString.substring(byteOffset, byteOffset + INT_16_BITS);
        return CalculateWheelSpeed(BTLEConstants.GetDecimalFromHex(wheelRevolutionData), (BTLEConstants.GetDecimalFromHex(lastWheelEvent) / 1024.0), revType);
    }

	// Previous readings from the speed/cadence sensor
	double previousWheelEventTimeFromCadence; // wheel event time in seconds
	double previousCrankEventFromCadence; // crank event time in seconds
	long previousWheelRevolutionCountFromCadence;  // wheel revolution count
	long previousCrankRevolutionCountFromCadence;  // crank revolution count

	// Previous readings from the power source
	double previousWheelEventTimeFromPower; // wheel event time in seconds
	double previousCrankEventFromPower; // crank event time in seconds
	long previousWheelRevolutionCountFromPower;  // wheel revolution count
	long previousCrankRevolutionCountFromPower;  // crank revolution count

	// CSC values
	MuteableFloat speedFrom2A5B;
	MuteableInteger speedFrom2AD2; // km/h
	MuteableInteger cadenceFrom2A5B; // RPM
	MuteableInteger cadenceFrom2A63; // RPM
	MuteableInteger cadenceFrom2AD2; // RPM
	// Heart value
	MuteableInteger heartRateFrom2A37; // bpm
	// Power values
	MuteableInteger powerFrom2A63; // watts
	MuteableInteger powerFrom2AD2; // watts

    // Recent readings used for smoothing
    LinkedList<Integer> cadenceValuesQueue2A63 = new LinkedList<Integer>();
	LinkedList<Integer> cadenceValuesQueue2A5B = new LinkedList<Integer>();
    LinkedList<Float> speedValuesQueue2A5B = new LinkedList<Float>();

    // Hex to integer conversion, skipping non-hex characters
    public long GetDecimalFromHex(String hexStr) {
        // Input is first passed through RepositionHexString, and only the result is parsed.
        hexStr = BTLEConstants.RepositionHexString(hexStr);

        long val = 0;

        for (int i = 0; i < hexStr.length(); i++) {
            if ((hexStr.charAt(i) >= '0') && (hexStr.charAt(i) <= '9')) {
                val += (hexStr.charAt(i) - '0') * (long) Math.pow(16.0f, (hexStr.length() - i - 1));
            } else if ((hexStr.charAt(i) >= 'A') && (hexStr.charAt(i) <= 'F')) {
                val += (hexStr.charAt(i) - 'A' + 10) * (long) Math.pow(16.0f, (hexStr.length() - i - 1));
            } else if ((hexStr.charAt(i) >= 'a') && (hexStr.charAt(i) <= 'f')) {
                val += (hexStr.charAt(i) - 'a' + 10) * (long) Math.pow(16.0f, (hexStr.length() - i - 1));
            }
        }

        return val;
    }

    public void ResetPowerSourceData() {
		// A fresh holder replaces the old one, so references taken before the reset stop seeing
		// updates.
		powerFrom2A63 = new MuteableInteger(0);
		powerFrom2AD2 = new MuteableInteger(0);
	}

    public void ResetCadenceData() {
    	cadenceFrom2A63 = new MuteableInteger(0);
    	cadenceFrom2A5B = new MuteableInteger(0);
    	cadenceFrom2AD2 = new MuteableInteger(0);
    	speedFrom2A5B = new MuteableFloat(0.0f);
        speedFrom2AD2 = new MuteableInteger(0);

		// CSC Internals
		previousCrankRevolutionCountFromCadence = 0;
		previousCrankEventFromCadence = 0.0f;
		previousWheelRevolutionCountFromCadence = 0;
		previousWheelEventTimeFromCadence = 0.0f;
		// Power source internals
		previousCrankRevolutionCountFromPower = 0;
		previousCrankEventFromPower = 0.0f;
		previousWheelRevolutionCountFromPower = 0;
		previousWheelEventTimeFromPower = 0.0f;
	}

	public void ResetHeartRateData() {
    	heartRateFrom2A37 = new MuteableInteger(0);
	}

	public void ResetAllData() {
		// The smoothing queues are not cleared here.
		ResetPowerSourceData();
		ResetCadenceData();
    	ResetHeartRateData();
	}
}
