package sellefen.util;

public interface IExitable
{
	/**
	 * Performs cleaning on all structures of object.
	 */
	public void exit()
	;
}
