/*
 * Callback that renders the object at a given position as a string.
 */
package sellefen.util;

public interface IArrayFormatter
{
	String getStringFromPosition(int iPos, Object oObject);
}
