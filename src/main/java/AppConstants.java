/**
 * Holds one shared, fixed array of two integer codes.
 */
public class AppConstants
{
  protected static final int[] codes = { 11025430, 7285007 };
}
