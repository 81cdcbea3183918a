/*
 * A Date whose toString uses the shared static formater when one is set, else the standard text.
 */
package sellefen.util;

import java.util.Date;

public final class FormatedDate extends Date
{
	public static IProcessorWithReturn formater;

	public FormatedDate(long lValue)
	{
		super(lValue);
	}
	@Override
	public String toString()
	{
		return formater != null ? formater.process(this).toString() : super.toString();
	}
}
