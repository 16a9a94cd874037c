/*
 * Holds the r and s parts of an ECC signature as byte arrays.
 */
package iie.dcs.securecore.blob;

public class ECCSignatureBlob
{
	private byte[] r;
	private byte[] s;

	public byte[] getR()
	{
		return r;
	}

	public void setR(byte[] r)
	{
		this.r = r;
	}

	public byte[] getS()
	{
		return s;
	}

	public void setS(byte[] s)
	{
		this.s = s;
	}
}
