/*
 * Keeps the low 16 bits of an int, so -1 becomes 65535 and 65536 becomes 0.
 */
package app.collections;

public abstract class UnsignedShortUtil
{
	public static int toUnsigned16(int i)
	{
		return i & 0xffff;
	}
}
