/*
 * Reply to an auth request; Gson fills status by reflection, since there is no setter.
 */
package iie.dcs.securecore.comm.response;

public class AuthAppResponse
{
	private long status;

	public long getStatus()
	{
		return status;
	}
}
