package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.graphics.Color;

//-----------------------------------------------------------------------------
public class AccuracyAgeUtility {
	
	/**
	 * These three fields are never read and always hold null.
	 */
	private static final Unused		m_unused = null;
	private static final UnusedDebug	m_unusedDebug = null;
	private static final UnusedFull	m_unusedFull = null;
	
	// ------------------------------------------------------------------------
	public static int calculateColor(int numMistakes, int numUniqueCues) {
		float accuracy	= calculate(numMistakes, numUniqueCues);
		return calculateColorFromAccuracy(accuracy);
	}
	
	// ------------------------------------------------------------------------
	public static int calculateColorFromAccuracy(float accuracy) {
		
		if(accuracy < 0.0f) { accuracy = 0.0f; }
		// We raise the accuracy to the 6th power.
		accuracy = (float) Math.pow(accuracy, 6.0);
		
		// We take the accuracy, place it on a color scale.
		// accuracy of 0 is red.  1.0 is green.
		// We need to interpolate between the following anchor colors, red, orange, yellow, and green.
		final int colors[] = new int[] {
			 Color.RED,
			 0xFFFFA500,
			 Color.YELLOW,
			 Color.GREEN,
		};
		int numColors = colors.length;
		
		// Since we have four colours, we have three bands.
		// That is: red->orange, orange->yellow, yellow->green
		float bandSize = 1.0f / (numColors - 1);
		// The band index is the floor of accuracy times 3. For example, 0.531 * 3 = 1.59 gives
		// index 1, which is orange. An accuracy of 1.0 gives index 3, and the check below then
		// returns pure green.
		int color1Index = (int) Math.floor(accuracy * (numColors - 1));
		int color2Index = color1Index + 1;
		
		float returnedColorA;
		float returnedColorR;
		float returnedColorG;
		float returnedColorB;
		
		// Check if we're within bounds of the total array.
		if(	color2Index >= numColors) {
			// Too high?  Very easy.
			color1Index = numColors - 1;
			returnedColorA = Color.alpha(colors[color1Index]);
			returnedColorR = Color.red(colors[color1Index]);
			returnedColorG = Color.green(colors[color1Index]);
			returnedColorB = Color.blue(colors[color1Index]);
			}
		
		else {
			// Just have to worry about double colours (e.g. green to green).
			if(color1Index == color2Index) {
				// No band to interpolate across; use the colour as it is.
				if(color1Index >= numColors) {
					color1Index = numColors - 1;
					}
				returnedColorA = Color.alpha(colors[color1Index]);
				returnedColorR = Color.red(colors[color1Index]);
				returnedColorG = Color.green(colors[color1Index]);
				returnedColorB = Color.blue(colors[color1Index]);
				}
			
			else {
				// Make sure to interpolate.
				float lowEnd = (float) color1Index / (float) (numColors - 1);
				float lowEndToHighEnd = (accuracy - lowEnd) / bandSize;
				
				int color1 = colors[color1Index];
				int color2 = colors[color2Index];
				float color1a, color1r, color1g, color1b, color2a, color2r, color2g, color2b;
				color1a = Color.alpha(color1);
				color1r = Color.red(color1);
				color1g = Color.green(color1);
				color1b = Color.blue(color1);
				color2a = Color.alpha(color2);
				color2r = Color.red(color2);
				color2g = Color.green(color2);
				color2b = Color.blue(color2);
				
				returnedColorA = interpolate(color1a, color2a, lowEndToHighEnd);
				returnedColorR = interpolate(color1r, color2r, lowEndToHighEnd);
				returnedColorG = interpolate(color1g, color2g, lowEndToHighEnd);
				returnedColorB = interpolate(color1b, color2b, lowEndToHighEnd);
			}
		}
		
		// Generate return value.
		return Color.argb((int) returnedColorA,
						  (int) returnedColorR,
						  (int) returnedColorG,
						  (int) returnedColorB);
	}
	
	// ------------------------------------------------------------------------

	private static float interpolate(
			float zero, float one, float positionBetween) {
		// position between: 0.0f = value zero
		// position between: 1.0f = value one
		float resultValue;
		resultValue = zero * (1.0f - positionBetween);
		resultValue = resultValue + one * positionBetween;
		return resultValue;
	}
	
	// ------------------------------------------------------------------------
	public static String calculatePercentageFriendlyString(int numMistakes, int numUniqueCues) {
		float accuracy	= calculate(numMistakes, numUniqueCues);
		return calculatePercentageFriendlyString(accuracy);
	}
	
	// ------------------------------------------------------------------------
	public static String calculatePercentageFriendlyString(float accuracy) {
		String accuracyString = "?";
		if(accuracy >= 0.0f) {
			// Truncates rather than rounds, so 0.999 shows as "99%" and only an exact 1.0 shows
			// "100%".
			accuracy = accuracy * 100.0f;
			accuracyString = StringEx.format("%d", (int) accuracy);
			accuracyString = accuracyString + "%";
			}
		return accuracyString;
	}
	
	// ------------------------------------------------------------------------
	public static float calculate(int numMistakes, int numUniqueCues) {
		float accuracy	= -1.0f;
		if(numUniqueCues > 0) {
			int numCorrect = numUniqueCues - numMistakes;
			if(numCorrect < 0) { numCorrect = 0; }
			accuracy = (float) numCorrect / (float) numUniqueCues;
			}
		return accuracy;
	}

	// ------------------------------------------------------------------------
	public static int calculateAccuracyAgeColor(int ageInDays, int accuracyColor) {
		float youngness;
		if(ageInDays == 0) {
			youngness = 1.0f;
			}
		else {
			int constrainedAgeInDays = ageInDays;
			if(constrainedAgeInDays > 21) {
				constrainedAgeInDays = 21;
				}
			youngness = (21
						 - constrainedAgeInDays)
						 / 21.0f;
			}

		return AccuracyAgeUtility.calculateAccuracyAgeColorEx(youngness, accuracyColor);
	}

	// ------------------------------------------------------------------------
	public static int calculateAccuracyAgeColorEx(float youngness, int accuracyColor) {
		
		// For our paint brightness, we want to make sure the highest value can
		// be placed at peak brightness while the lowest value shouldn't be too hard
		// to see if full brightness ones have to be next to it.
		// We make the lowest value have minor brightness.
		if(youngness > 1.0f) { youngness = 1.0f; }
		else if(youngness < 0.0f) { youngness = 0.0f; }
		float brightness = 0.25f + 0.75f * youngness;
		
		// Scale each colour channel by the brightness.
		float returnedColorR, returnedColorG, returnedColorB;
		int colorR, colorG, colorB;
		colorR = Color.red(accuracyColor);
		colorG = Color.green(accuracyColor);
		colorB = Color.blue(accuracyColor);
		returnedColorR = colorR * brightness;
		returnedColorG = colorG * brightness;
		returnedColorB = colorB * brightness;
		
		// Put our return value together.
		return Color.argb(
				255, (int) returnedColorR, (int) returnedColorG, (int) returnedColorB);
	}

	// ------------------------------------------------------------------------
}
// ----------------------------------------------------------------------------
