/*
 * Callback that maps one object to a result; FormatedDate uses one to render dates.
 */
package sellefen.util;

public interface IProcessorWithReturn
{
	public Object process(Object oData)
	;
}
