/*
 * Byte-array helpers around the shared stream codec: each call writes into a fresh in-memory
 * buffer and returns its bytes, rethrowing any IOException as a RuntimeException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Base64
{
	/**
	 * One codec instance serves every call; it holds only its tables, which its constructor fills
	 * once.
	 */
	private static final Base64Codec CODEC = new Base64Codec();
		
	public static byte[] encode(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try
		{
			CODEC.encode(data, 0, data.length, out);
		}
		catch (IOException ex)
		{
			throw new RuntimeException("exception encoding base64 string: " + ex);
		}
		return out.toByteArray();
	}
	
	public static byte[] decode(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try
		{
			CODEC.decode(data, 0, data.length, out);
		}
		catch (IOException ex)
		{
			throw new RuntimeException("exception decoding base64 string: " + ex);
		}
		return out.toByteArray();
	}
}
