package com.zallatia.unimag.autoconfig;

/**
 * Checked exception for a configuration attempt that failed. PowerUpThread catches it from
 * playStaticAudio and only logs it.
 */
public class ConfigRetryException extends Exception
{

	/**
	 * Changing this value breaks deserializing instances serialized earlier.
	 */
	private static final long serialVersionUID = 3855747293915649273L;

	/**
	 * Construct an ConfigRetryException with a detail message.
	 * @param detailMessage show detail message about ConfigRetryException
	 * @see Throwable#getMessage()
	 */
	public ConfigRetryException(String detailMessage)
	{
		super(detailMessage);
	}
	
	/**
	 * Construct an ConfigRetryException with a detail throwable.
	 * @param throwable throwable.
	 * @see Throwable#Throwable(Throwable)
	 */
	public ConfigRetryException(Throwable throwable)
	{
		super(throwable);
	}

	/**
	 * Construct an ConfigRetryException with a detail message and throwable.
	 * @param detailMessage show error is about
	 * @param throwable throwable error occurred
	 * @see Throwable#getMessage()
	 * @see Throwable#Throwable(Throwable)
	 */
	public ConfigRetryException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

}
