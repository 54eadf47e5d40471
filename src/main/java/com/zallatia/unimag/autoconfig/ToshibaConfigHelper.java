/*
 * On first initialization, replaces the inherited static input-frequency list with six rates;
 * construction defers to ConfigHelper.
 */
package com.zallatia.unimag.autoconfig;

public class ToshibaConfigHelper extends ConfigHelper {			

	static {
		INPUT_FREQUENCY_LIST = new int[] { 22050, 32000, 44100, 24000, 48000, 8000 };
	}

	public ToshibaConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);
	}

}
