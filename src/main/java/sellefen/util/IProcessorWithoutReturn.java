/*
 * One-way callback; both bufferisers and HandledException pass their entries through it.
 */
package sellefen.util;

public interface IProcessorWithoutReturn
{
	public void process(Object oData)
	;
}
