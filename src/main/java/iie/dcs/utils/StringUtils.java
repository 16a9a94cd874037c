package iie.dcs.utils;

import java.util.HexFormat;

public final class StringUtils
{
	public static String bytesToHexString(byte[] bytes)
	{
		return HexFormat.of().formatHex(bytes);
	}

	// null or bad hex gives an empty array
	public static byte[] hexStringToBytes(String hex)
	{
		try
		{
			return HexFormat.of().parseHex(hex);
		}
		catch (RuntimeException ex)
		{
			return new byte[0];
		}
	}
}
