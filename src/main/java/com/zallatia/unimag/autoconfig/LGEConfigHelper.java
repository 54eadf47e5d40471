/*
 * On first initialization, replaces the inherited static input-frequency list with five rates;
 * construction defers to ConfigHelper.
 */
package com.zallatia.unimag.autoconfig;

public class LGEConfigHelper extends ConfigHelper
{
	static
	{
		INPUT_FREQUENCY_LIST = new int[] { 48000, 16000, 44100, 32000, 22050 };
	}

	public LGEConfigHelper(String manufacturer, String model)
	{
		super(manufacturer, model);
	}
}
