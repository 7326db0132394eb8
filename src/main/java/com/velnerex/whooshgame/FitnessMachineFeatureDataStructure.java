/*
 * Decodes a hex string into two groups of boolean support flags. ReadIndoorBykeDataFeature
 * converts the first eight hex characters to binary text and reverses it. It then sets each field
 * whose position matches a '1'. Characters eight to fifteen feed the second group the same way.
 * Flags start false and are only ever set to true, so reusing one instance across readings keeps
 * any flag that an earlier call set.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
class FitnessMachineFeatureDataStructure {
    // Fitness machine feature flags, first word

	public boolean AverageSpeedSupported;
	/**
	 * Field order is the bit order: AverageSpeedSupported is reversed index 0, this field is index
	 * 1, and so on up to UserDataRetentionSupported at index 16.
	 */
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
	/**
	 * Same mapping for the second word: SpeedTargetSettingSupported is index 0, this field is
	 * index 1, and so on up to TargetedCadenceConfigurationSupported at index 16.
	 */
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

    /**
     * Sets flags from the hex text but never clears any, so a zero bit cannot turn off a flag set
     * earlier; use a fresh instance to get only this reading's features.
     */
    @SuppressWarnings("WeakerAccess")
    public void ReadIndoorBykeDataFeature(String hex) {
		// Strings shorter than four characters are ignored entirely, so no flag changes.
		if (hex.length() >= 4) {
			// Up to the first 8 hex chars (the four-byte feature word) are read.
			String featureFlags = BTLEConstants.GetBinaryFromHex(hex.substring(0, Math.min(hex.length(), 8)), 32);
			// Reversal moves the binary string's last character to index 0, so the index checks
			// below count from that end.
			featureFlags = BTLEConstants.ReverseString(featureFlags);
			// Each test checks the length first, so a short binary string just skips the remaining
			// flags instead of throwing.
			if (featureFlags.length() >= 1 && featureFlags.substring(0, 1).equals("1")) {
				AverageSpeedSupported = true;
			}
			// Example: reversed text "0100..." skips index 0 and sets CadenceSupported here from
			// index 1.
			if (featureFlags.length() >= 2 && featureFlags.substring(1, 2).equals("1")) {
				CadenceSupported = true;
			}
			if (featureFlags.length() >= 3 && featureFlags.substring(2, 3).equals("1")) {
				TotalDistanceSupported = true;
			}
			if (featureFlags.length() >= 4 && featureFlags.substring(3, 4).equals("1")) {
				InclinationSupported = true;
			}
			if (featureFlags.length() >= 5 && featureFlags.substring(4, 5).equals("1")) {
				ElevationGainSupported = true;
			}
			if (featureFlags.length() >= 6 && featureFlags.substring(5, 6).equals("1")) {
				PaceSupported = true;
			}
			if (featureFlags.length() >= 7 && featureFlags.substring(6, 7).equals("1")) {
				StepCountSupported = true;
			}
			if (featureFlags.length() >= 8 && featureFlags.substring(7, 8).equals("1")) {
				ResistanceLevelSupported = true;
			}
			if (featureFlags.length() >= 9 && featureFlags.substring(8, 9).equals("1")) {
				StrideCountSupported = true;
			}
			if (featureFlags.length() >= 10 && featureFlags.substring(9, 10).equals("1")) {
				ExpendedEnergySupported = true;
			}
			if (featureFlags.length() >= 11 && featureFlags.substring(10, 11).equals("1")) {
				HeartRateMeasurementSupported = true;
			}
			if (featureFlags.length() >= 12 && featureFlags.substring(11, 12).equals("1")) {
				MetabolicEquivalentSupported = true;
			}
			if (featureFlags.length() >= 13 && featureFlags.substring(12, 13).equals("1")) {
				ElapsedTimeSupported = true;
			}
			if (featureFlags.length() >= 14 && featureFlags.substring(13, 14).equals("1")) {
				RemainingTimeSupported = true;
			}
			if (featureFlags.length() >= 15 && featureFlags.substring(14, 15).equals("1")) {
				PowerMeasurementSupported = true;
			}
			if (featureFlags.length() >= 16 && featureFlags.substring(15, 16).equals("1")) {
				ForceonBeltandPowerOutputSupported = true;
			}
			// Index 16 is the last one read; any characters beyond it in this word are ignored.
			if (featureFlags.length() >= 17 && featureFlags.substring(16, 17).equals("1")) {
				UserDataRetentionSupported = true;
			}

			// The target flags are read from chars 8 to 15, so fewer than 12 chars leaves them all
			// false.
			if (hex.length() >= 12) {
				// With 12 to 15 characters only part of the second word is passed, from index 8 to
				// the end of the string.
				String targetSettingFlags = BTLEConstants.GetBinaryFromHex(hex.substring(8, Math.min(hex.length(), 16)), 32);
				// Same reversal as the first word, so index n again matches the n-th field of the
				// second group.
				targetSettingFlags = BTLEConstants.ReverseString(targetSettingFlags);
				if (targetSettingFlags.length() >= 1 && targetSettingFlags.substring(0, 1).equals("1")) {
					SpeedTargetSettingSupported = true;
				}
				if (targetSettingFlags.length() >= 2 && targetSettingFlags.substring(1, 2).equals("1")) {
					InclinationTargetSettingSupported = true;
				}
				if (targetSettingFlags.length() >= 3 && targetSettingFlags.substring(2, 3).equals("1")) {
					ResistanceTargetSettingSupported = true;
				}
				if (targetSettingFlags.length() >= 4 && targetSettingFlags.substring(3, 4).equals("1")) {
					PowerTargetSettingSupported = true;
				}
				if (targetSettingFlags.length() >= 5 && targetSettingFlags.substring(4, 5).equals("1")) {
					HeartRateTargetSettingSupported = true;
				}
				if (targetSettingFlags.length() >= 6 && targetSettingFlags.substring(5, 6).equals("1")) {
					TargetedExpendedEnergyConfigurationSupported = true;
				}
				if (targetSettingFlags.length() >= 7 && targetSettingFlags.substring(6, 7).equals("1")) {
					TargetedStepNumberConfigurationSupported = true;
				}
				if (targetSettingFlags.length() >= 8 && targetSettingFlags.substring(7, 8).equals("1")) {
					TargetedStrideNumberConfigurationSupported = true;
				}
				if (targetSettingFlags.length() >= 9 && targetSettingFlags.substring(8, 9).equals("1")) {
					TargetedDistanceConfigurationSupported = true;
				}
				if (targetSettingFlags.length() >= 10 && targetSettingFlags.substring(9, 10).equals("1")) {
					TargetedTrainingTimeConfigurationSupported = true;
				}
				if (targetSettingFlags.length() >= 11 && targetSettingFlags.substring(10, 11).equals("1")) {
					TargetedTimeinTwoHeartRateZonesConfigurationSupported = true;
				}
				if (targetSettingFlags.length() >= 12 && targetSettingFlags.substring(11, 12).equals("1")) {
					TargetedTimeinThreeHeartRateZonesConfigurationSupported = true;
				}
				if (targetSettingFlags.length() >= 13 && targetSettingFlags.substring(12, 13).equals("1")) {
					TargetedTimeinFiveHeartRateZonesConfigurationSupported = true;
				}
				if (targetSettingFlags.length() >= 14 && targetSettingFlags.substring(13, 14).equals("1")) {
					IndoorBikeSimulationParametersSupported = true;
				}
				if (targetSettingFlags.length() >= 15 && targetSettingFlags.substring(14, 15).equals("1")) {
					WheelCircumferenceConfigurationSupported = true;
				}
				if (targetSettingFlags.length() >= 16 && targetSettingFlags.substring(15, 16).equals("1")) {
					SpinDownControlSupported = true;
				}
				// Index 16 is also the last one read for this word.
				if (targetSettingFlags.length() >= 17 && targetSettingFlags.substring(16, 17).equals("1")) {
					TargetedCadenceConfigurationSupported = true;
				}
			}
		}
	}
}
