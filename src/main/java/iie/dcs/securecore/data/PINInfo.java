/*
 * Reports a PIN's maximum and remaining retries and whether it is still the default; in
 * DeviceTest, a type 1 PIN set by UnlockPIN reads as not default.
 */
package iie.dcs.securecore.data;

public class PINInfo
{
	private long maxRetryCount;
	private long remainRetryCount;
	private boolean defaultPin;

	public long getMaxRetryCount()
	{
		return maxRetryCount;
	}

	public void setMaxRetryCount(long maxRetryCount)
	{
		this.maxRetryCount = maxRetryCount;
	}

	public long getRemainRetryCount()
	{
		return remainRetryCount;
	}

	public void setRemainRetryCount(long remainRetryCount)
	{
		this.remainRetryCount = remainRetryCount;
	}

	public boolean getDefaultPin()
	{
		return defaultPin;
	}

	public void setDefaultPin(boolean defaultPin)
	{
		this.defaultPin = defaultPin;
	}
}
