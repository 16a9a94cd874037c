/*
 * Holds an RSA public key as algorithm ID, bit length, modulus and public exponent. Both arrays
 * are stored as given, so the blob and its caller share them.
 */
package iie.dcs.securecore.blob;

public class RSAPublicKeyBlob
{
	private long algID;
	private long bitLen;
	private byte[] modulus;
	private byte[] publicExponent;

	public long getAlgID()
	{
		return algID;
	}

	public void setAlgID(long algID)
	{
		this.algID = algID;
	}

	public long getBitLen()
	{
		return bitLen;
	}

	public void setBitLen(long bitLen)
	{
		this.bitLen = bitLen;
	}

	public byte[] getModulus()
	{
		return modulus;
	}

	public void setModulus(byte[] modulus)
	{
		this.modulus = modulus;
	}

	public byte[] getPublicExponent()
	{
		return publicExponent;
	}

	public void setPublicExponent(byte[] publicExponent)
	{
		this.publicExponent = publicExponent;
	}
}
