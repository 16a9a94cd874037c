/*
 * Reply to a recovery request: status and the stored KeyInfo, which is null when the JSON has no
 * key.
 */
package iie.dcs.securecore.comm.response;

import iie.dcs.securecore.comm.KeyInfo;

public class KeyRecoveryResponse
{
	private long status;
	private KeyInfo key;

	public long getStatus()
	{
		return status;
	}

	public KeyInfo getKey()
	{
		return key;
	}
}
