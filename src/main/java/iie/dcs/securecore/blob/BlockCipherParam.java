/*
 * Holds the IV and padding type for a block cipher call; the setter keeps the caller's array, not
 * a copy.
 */
package iie.dcs.securecore.blob;

public class BlockCipherParam
{
	private byte[] iv;
	private long paddingType;

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public long getPaddingType()
	{
		return paddingType;
	}

	public void setPaddingType(long paddingType)
	{
		this.paddingType = paddingType;
	}
}
