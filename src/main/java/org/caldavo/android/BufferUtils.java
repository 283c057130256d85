/*
 * Writes unsigned values into byte arrays in big-endian order, reads 16-bit values in either byte
 * order, and formats bytes as spaced hex for logging.
 */
package org.caldavo.android;

//Use for Endian Swapping
public class  BufferUtils
{
	
	public static void putUint8(byte array[], int array_index,long value)
	{
		array[array_index] = (byte)(value & (255));
	}

	public static void putUint16(byte array[], int array_index,long value)
	{
		// Big-endian, high byte first: value 0x1234 gives array[i] = 0x12 and array[i+1] = 0x34.
		array[array_index + 0] = (byte)((value & (255<<8))>>>8);
		array[array_index + 1] = (byte)(value & (255));
	}


	public static void putUint32(byte array[], int array_index,long value)
	{
		// 255L keeps the mask a long, so bits 24 to 31 are taken from the long value.
		array[array_index + 0] = (byte)((value & (255L<<24))>>>24);	  
		array[array_index + 1] = (byte)((value & (255<<16))>>>16);
		array[array_index + 2] = (byte)((value & (255<<8))>>>8);
		array[array_index + 3] = (byte)(value & (255));		
	}				

	
	
	//arraay is expected in Big Endian  byte order
	public static  int readInt16Big(final byte[] array, int offset)
	{
		// Masking with 0xff makes each byte unsigned, so the result is 0 to 65535. For example,
		// {0x12, 0x34} gives 4660.
		return ((array[offset] & 0xff) << 8) + (array[offset+1] & 0xff);

	}	

	public static  int readInt16Little(final byte[] array, int offset)
	{
		// The low byte comes first, so {0x34, 0x12} also gives 4660.
		return ((array[offset+1] & 0xff) << 8) + (array[offset] & 0xff);
	}

	public static String getHexString( final byte[] array )
	{
		// A null array passes length 0, and the overload below then returns "null".
		return getHexString( array, 0, (array == null) ? 0 : array.length );
	}
	
	public static String getHexString( final byte[] array, int offset, int length)
	{
		if( array == null )
			return "null";
		
		if( length == 0 || array.length == 0 )
			return "";
	
		StringBuffer	b = new StringBuffer();
		
		      
		for(int i=offset;i<(offset+length);i++)
		{
			if( i > offset )
			{
				b.append( " ");
			}

			// %02x on a byte prints its unsigned value in two digits, so (byte)-1 gives "ff", and
			// {0x0a, 0xff} gives "0a ff".
			b.append( String.format("%02x", array[i]) );
		}
		
		return b.toString();
	}

	
}
