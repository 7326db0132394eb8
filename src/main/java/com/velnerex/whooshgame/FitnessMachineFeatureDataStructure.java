package com.velnerex.whooshgame;

import androidx.annotation.Keep;

/**
 * Each flag starts false and is only ever set true by the parser, so reuse without a fresh
 * instance keeps earlier flags.
 */
@Keep
class FitnessMachineFeatureDataStructure {
    // Fitness machine feature flags, first word

	public boolean AverageSpeedSupported;
	public boolean CadenceSupported;
	public boolean TotalDistanceSupported;
	public boolean InclinationSupported;
	public boolean ElevationGainSupported;
	public boolean PaceSupported;
	public boolean StepCountSupported;
	public boolean ResistanceLevelSupported;
	public boolean StrideCountSupported;
	public boolean ExpendedEnergySupported;
	public boolean HeartRateMeasurementSupported;
	public boolean MetabolicEquivalentSupported;
	public boolean ElapsedTimeSupported;
	public boolean RemainingTimeSupported;
	public boolean PowerMeasurementSupported;
	public boolean ForceonBeltandPowerOutputSupported;
	public boolean UserDataRetentionSupported;

	// Target setting flags, second word
	public boolean SpeedTargetSettingSupported;
	public boolean InclinationTargetSettingSupported;
	public boolean ResistanceTargetSettingSupported;
	public boolean PowerTargetSettingSupported;
	public boolean HeartRateTargetSettingSupported;
	public boolean TargetedExpendedEnergyConfigurationSupported;
	public boolean TargetedStepNumberConfigurationSupported;
	public boolean TargetedStrideNumberConfigurationSupported;
	public boolean TargetedDistanceConfigurationSupported;
	public boolean TargetedTrainingTimeConfigurationSupported;
	public boolean TargetedTimeinTwoHeartRateZonesConfigurationSupported;
	public boolean TargetedTimeinThreeHeartRateZonesConfigurationSupported;
	public boolean TargetedTimeinFiveHeartRateZonesConfigurationSupported;
	public boolean IndoorBikeSimulationParametersSupported;
	public boolean WheelCircumferenceConfigurationSupported;
	public boolean SpinDownControlSupported;
	public boolean TargetedCadenceConfigurationSupported;

    @SuppressWarnings("WeakerAccess")
    public void ReadIndoorBykeDataFeature(String hex) {
		if (hex.length() >= 4) {
			// Up to the first 8 hex chars (the four-byte feature word) are read.
			String val1 = BTLEConstants.GetBinaryFromHex(hex.substring(0, Math.min(hex.length(), 8)), 32);
			// The string is reversed so that index 0 holds the lowest bit, letting index n stand
			// for bit n.
			val1 = BTLEConstants.ReverseString(val1);
			if (val1.length() >= 1 && val1.substring(0, 1).equals("1")) {
				AverageSpeedSupported = true;
			}
			if (val1.length() >= 2 && val1.substring(1, 2).equals("1")) {
				CadenceSupported = true;
			}
			if (val1.length() >= 3 && val1.substring(2, 3).equals("1")) {
				TotalDistanceSupported = true;
			}
			if (val1.length() >= 4 && val1.substring(3, 4).equals("1")) {
				InclinationSupported = true;
			}
			if (val1.length() >= 5 && val1.substring(4, 5).equals("1")) {
				ElevationGainSupported = true;
			}
			if (val1.length() >= 6 && val1.substring(5, 6).equals("1")) {
				PaceSupported = true;
			}
			if (val1.length() >= 7 && val1.substring(6, 7).equals("1")) {
				StepCountSupported = true;
			}
			if (val1.length() >= 8 && val1.substring(7, 8).equals("1")) {
				ResistanceLevelSupported = true;
			}
			if (val1.length() >= 9 && val1.substring(8, 9).equals("1")) {
				StrideCountSupported = true;
			}
			if (val1.length() >= 10 && val1.substring(9, 10).equals("1")) {
				ExpendedEnergySupported = true;
			}
			if (val1.length() >= 11 && val1.substring(10, 11).equals("1")) {
				HeartRateMeasurementSupported = true;
			}
			if (val1.length() >= 12 && val1.substring(11, 12).equals("1")) {
				MetabolicEquivalentSupported = true;
			}
			if (val1.length() >= 13 && val1.substring(12, 13).equals("1")) {
				ElapsedTimeSupported = true;
			}
			if (val1.length() >= 14 && val1.substring(13, 14).equals("1")) {
				RemainingTimeSupported = true;
			}
			if (val1.length() >= 15 && val1.substring(14, 15).equals("1")) {
				PowerMeasurementSupported = true;
			}
			if (val1.length() >= 16 && val1.substring(15, 16).equals("1")) {
				ForceonBeltandPowerOutputSupported = true;
			}
			if (val1.length() >= 17 && val1.substring(16, 17).equals("1")) {
				UserDataRetentionSupported = true;
			}

			// The target flags are read from chars 8 to 15, so fewer than 12 chars leaves them all
			// false.
			if (hex.length() >= 12) {
				String val2 = BTLEConstants.GetBinaryFromHex(hex.substring(8, Math.min(hex.length(), 16)), 32);
				val2 = BTLEConstants.ReverseString(val2);
				if (val2.length() >= 1 && val2.substring(0, 1).equals("1")) {
					SpeedTargetSettingSupported = true;
				}
				if (val2.length() >= 2 && val2.substring(1, 2).equals("1")) {
					InclinationTargetSettingSupported = true;
				}
				if (val2.length() >= 3 && val2.substring(2, 3).equals("1")) {
					ResistanceTargetSettingSupported = true;
				}
				if (val2.length() >= 4 && val2.substring(3, 4).equals("1")) {
					PowerTargetSettingSupported = true;
				}
				if (val2.length() >= 5 && val2.substring(4, 5).equals("1")) {
					HeartRateTargetSettingSupported = true;
				}
				if (val2.length() >= 6 && val2.substring(5, 6).equals("1")) {
					TargetedExpendedEnergyConfigurationSupported = true;
				}
				if (val2.length() >= 7 && val2.substring(6, 7).equals("1")) {
					TargetedStepNumberConfigurationSupported = true;
				}
				if (val2.length() >= 8 && val2.substring(7, 8).equals("1")) {
					TargetedStrideNumberConfigurationSupported = true;
				}
				if (val2.length() >= 9 && val2.substring(8, 9).equals("1")) {
					TargetedDistanceConfigurationSupported = true;
				}
				if (val2.length() >= 10 && val2.substring(9, 10).equals("1")) {
					TargetedTrainingTimeConfigurationSupported = true;
				}
				if (val2.length() >= 11 && val2.substring(10, 11).equals("1")) {
					TargetedTimeinTwoHeartRateZonesConfigurationSupported = true;
				}
				if (val2.length() >= 12 && val2.substring(11, 12).equals("1")) {
					TargetedTimeinThreeHeartRateZonesConfigurationSupported = true;
				}
				if (val2.length() >= 13 && val2.substring(12, 13).equals("1")) {
					TargetedTimeinFiveHeartRateZonesConfigurationSupported = true;
				}
				if (val2.length() >= 14 && val2.substring(13, 14).equals("1")) {
					IndoorBikeSimulationParametersSupported = true;
				}
				if (val2.length() >= 15 && val2.substring(14, 15).equals("1")) {
					WheelCircumferenceConfigurationSupported = true;
				}
				if (val2.length() >= 16 && val2.substring(15, 16).equals("1")) {
					SpinDownControlSupported = true;
				}
				if (val2.length() >= 17 && val2.substring(16, 17).equals("1")) {
					TargetedCadenceConfigurationSupported = true;
				}
			}
		}
	}
}
