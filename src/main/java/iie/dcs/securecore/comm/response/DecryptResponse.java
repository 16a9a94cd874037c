/*
 * Reply to a decrypt request: status plus the plain result string.
 */
package iie.dcs.securecore.comm.response;

public class DecryptResponse
{
	private long status;
	private String plain;

	public long getStatus()
	{
		return status;
	}

	public String getPlain()
	{
		return plain;
	}
}
