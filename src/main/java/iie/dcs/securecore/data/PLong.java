/*
 * Output holder for a long result, such as remaining PIN retries.
 */
package iie.dcs.securecore.data;

public class PLong
{
	private long value;

	public long getValue()
	{
		return value;
	}

	public void setValue(long value)
	{
		this.value = value;
	}
}
