/*
 * Holds an ECC public key as a bit length plus X and Y coordinate arrays. The setters store the
 * given arrays, so later changes by the caller show through.
 */
package iie.dcs.securecore.blob;

public class ECCPublicKeyBlob
{
	private long bitLen;
	private byte[] xCoordinate;
	private byte[] yCoordinate;

	public long getBitLen()
	{
		return bitLen;
	}

	public void setBitLen(long bitLen)
	{
		this.bitLen = bitLen;
	}

	public byte[] getXCoordinate()
	{
		return xCoordinate;
	}

	public void setXCoordinate(byte[] xCoordinate)
	{
		this.xCoordinate = xCoordinate;
	}

	public byte[] getYCoordinate()
	{
		return yCoordinate;
	}

	public void setYCoordinate(byte[] yCoordinate)
	{
		this.yCoordinate = yCoordinate;
	}
}
