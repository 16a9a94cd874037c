/*
 * Records a server key as strings: its ID, a random value, and the client and server public keys.
 * KeyRecoveryResponse carries one, and because it has no equals, CooperationTest compares two by
 * their Gson JSON.
 */
package iie.dcs.securecore.comm;

public class KeyInfo
{
	private String keyID;
	private String random;
	private String clientPubKey;
	private String serverPubKey;

	public String getKeyID()
	{
		return keyID;
	}

	public void setKeyID(String keyID)
	{
		this.keyID = keyID;
	}

	public String getRandom()
	{
		return random;
	}

	public void setRandom(String random)
	{
		this.random = random;
	}

	public String getClientPubKey()
	{
		return clientPubKey;
	}

	public void setClientPubKey(String clientPubKey)
	{
		this.clientPubKey = clientPubKey;
	}

	public String getServerPubKey()
	{
		return serverPubKey;
	}

	public void setServerPubKey(String serverPubKey)
	{
		this.serverPubKey = serverPubKey;
	}
}
