/*
 * On first initialization, replaces the inherited static input-frequency and baud-rate lists;
 * construction defers to ConfigHelper.
 */
package com.zallatia.unimag.autoconfig;

public class HtcConfigHelper extends ConfigHelper
{

	static
	{
		INPUT_FREQUENCY_LIST = new int[] { 48000, 16000, 44100, 22050 };
		BAUD_RATE_LIST = new int[] { 9600, 4800, 2400 };
	}

	public HtcConfigHelper(String manufacturer, String model)
	{
		super(manufacturer, model);
	}
}
