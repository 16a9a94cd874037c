/*
 * Reply to a sign request: status and the signature string.
 */
package iie.dcs.securecore.comm.response;

public class SignDataResponse
{
	private long status;
	private String signature;

	public long getStatus()
	{
		return status;
	}

	public String getSignature()
	{
		return signature;
	}
}
