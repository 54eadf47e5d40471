/*
 * On first initialization, replaces the inherited static output-frequency, input-frequency and
 * baud-rate lists. Being static, they stay in effect for any later reader of them.
 */
package com.zallatia.unimag.autoconfig;

public class MotorolaConfigHelper extends ConfigHelper
{
	static
	{
		OUTPUT_FREQUENCY_LIST = new int[] { 48000, 44100, 24000 };
		INPUT_FREQUENCY_LIST = new int[] { 48000, 32000, 24000, 22050, 44100,
				16000 };
		BAUD_RATE_LIST = new int[] { 9600, 4800, 2400 };
	}

	public MotorolaConfigHelper(String manufacturer, String model)
	{
		super(manufacturer, model);
	}
}
