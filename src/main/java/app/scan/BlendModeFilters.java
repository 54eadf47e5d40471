/*
 * Builds an Android BlendModeColorFilter from a color int and a BlendMode, passing both through
 * unchanged.
 */
package app.scan;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class BlendModeFilters {

	public static BlendModeColorFilter createFilter(int result, BlendMode mode) {
		return new BlendModeColorFilter(
			result,
			mode
		);
	}

}
