/*
 * Reply to a genkey request: status, the new key ID and the server public key string.
 */
package iie.dcs.securecore.comm.response;

public class GenKeyResponse
{
	private long status;
	private String keyID;
	private String pubKey;

	public long getStatus()
	{
		return status;
	}

	public String getKeyID()
	{
		return keyID;
	}

	public String getPubKey()
	{
		return pubKey;
	}
}
