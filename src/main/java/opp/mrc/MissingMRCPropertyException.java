/*
 * Checked exception carrying a message, such as a missing property's name.
 */
package opp.mrc;

public class MissingMRCPropertyException
  extends Exception
{
  public MissingMRCPropertyException() {}
  
  public MissingMRCPropertyException(String message)
  {
    super(message);
  }
}
