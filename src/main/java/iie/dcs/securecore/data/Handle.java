/*
 * Output holder for the handle number that CoreLib open and create calls fill.
 */
package iie.dcs.securecore.data;

public class Handle
{
	private long handle;

	public long getHandle()
	{
		return handle;
	}

	public void setHandle(long handle)
	{
		this.handle = handle;
	}
}
