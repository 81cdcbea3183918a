/*
 * Marker interface without members; implementing it adds no behaviour here.
 */
package sellefen.util;

public interface IPersistentParent
{	
}
