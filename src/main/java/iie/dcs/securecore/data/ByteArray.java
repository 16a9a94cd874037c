/*
 * Output holder that CoreLib calls fill with a byte array result.
 */
package iie.dcs.securecore.data;

public class ByteArray
{
	private byte[] byteArray;

	public byte[] getByteArray()
	{
		return byteArray;
	}

	public void setByteArray(byte[] byteArray)
	{
		this.byteArray = byteArray;
	}
}
