/*
 * Holds an ECC ciphertext as its point coordinates, hash and encrypted bytes. CooperationTest.wrap
 * writes them out in that order, with a 4-byte little-endian cipher length between the hash and
 * the cipher.
 */
package iie.dcs.securecore.blob;

public class ECCCipherBlob
{
	private byte[] xCoordinate;
	private byte[] yCoordinate;
	private byte[] hash;
	private byte[] cipher;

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

	public byte[] getHash()
	{
		return hash;
	}

	public void setHash(byte[] hash)
	{
		this.hash = hash;
	}

	public byte[] getCipher()
	{
		return cipher;
	}

	public void setCipher(byte[] cipher)
	{
		this.cipher = cipher;
	}
}
