/*
 * Holds a key pair packed for import: version, symmetric algorithm ID, bit count, encrypted
 * private key, public key and an ECC ciphertext. CooperationTest has ParseEnvelopedKeyBlob fill it
 * from little-endian bytes in that order, with the ciphertext carrying the symmetric key that
 * encrypted the private key, then passes it to ImportECCKeyPair.
 */
package iie.dcs.securecore.blob;

public class EnvelopedKeyBlob
{
	private long version;
	private long symmAlgID;
	private long bits;
	private byte[] encryptedPriKey;
	private ECCPublicKeyBlob pubKey;
	private ECCCipherBlob eccCipherBlob;

	public long getVersion()
	{
		return version;
	}

	public void setVersion(long version)
	{
		this.version = version;
	}

	public long getSymmAlgID()
	{
		return symmAlgID;
	}

	public void setSymmAlgID(long symmAlgID)
	{
		this.symmAlgID = symmAlgID;
	}

	public long getBits()
	{
		return bits;
	}

	public void setBits(long bits)
	{
		this.bits = bits;
	}

	public byte[] getEncryptedPriKey()
	{
		return encryptedPriKey;
	}

	public void setEncryptedPriKey(byte[] encryptedPriKey)
	{
		this.encryptedPriKey = encryptedPriKey;
	}

	public ECCPublicKeyBlob getPubKey()
	{
		return pubKey;
	}

	public void setPubKey(ECCPublicKeyBlob pubKey)
	{
		this.pubKey = pubKey;
	}

	public ECCCipherBlob getECCCipherBlob()
	{
		return eccCipherBlob;
	}

	public void setECCCipherBlob(ECCCipherBlob eccCipherBlob)
	{
		this.eccCipherBlob = eccCipherBlob;
	}
}
