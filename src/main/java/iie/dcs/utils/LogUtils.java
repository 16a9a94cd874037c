/*
 * Prints messages as "tag: msg", with info going to standard output and errors to standard error.
 */
package iie.dcs.utils;

public final class LogUtils
{
	public static void i(String tag, String msg)
	{
		System.out.println(tag + ": " + msg);
	}

	public static void e(String tag, String msg)
	{
		System.err.println(tag + ": " + msg);
	}
}
