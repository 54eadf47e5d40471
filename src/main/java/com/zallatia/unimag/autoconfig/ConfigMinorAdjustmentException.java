/*
 * Checked exception with an optional message and cause; each of its four constructors passes what
 * it receives straight to Exception.
 */
package com.zallatia.unimag.autoconfig;

public class ConfigMinorAdjustmentException extends Exception
{

  /**
   * With no arguments, both the message and the cause stay null.
   */
  public ConfigMinorAdjustmentException()
  {
    
  }

  public ConfigMinorAdjustmentException(String message)
  {
    super(message);
    
  }

  public ConfigMinorAdjustmentException(String message, Throwable cause)
  {
    super(message, cause);
    
  }

  public ConfigMinorAdjustmentException(Throwable cause)
  {
    super(cause);
    
  }

}
