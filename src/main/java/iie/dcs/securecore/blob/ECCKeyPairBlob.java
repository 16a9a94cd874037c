/*
 * Pairs an ECC public key blob with raw private key bytes; CooperationTest encrypts bytes 32 to 63
 * of a generated one.
 */
package iie.dcs.securecore.blob;

public class ECCKeyPairBlob
{
	private ECCPublicKeyBlob publicKey;
	private byte[] privateKey;

	public ECCPublicKeyBlob getPublicKey()
	{
		return publicKey;
	}

	public void setPublicKey(ECCPublicKeyBlob publicKey)
	{
		this.publicKey = publicKey;
	}

	public byte[] getPrivateKey()
	{
		return privateKey;
	}

	public void setPrivateKey(byte[] privateKey)
	{
		this.privateKey = privateKey;
	}
}
