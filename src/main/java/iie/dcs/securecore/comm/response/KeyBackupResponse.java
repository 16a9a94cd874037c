/*
 * Reply to a backup request; only status is read from the JSON.
 */
package iie.dcs.securecore.comm.response;

public class KeyBackupResponse
{
	private long status;

	public long getStatus()
	{
		return status;
	}
}
