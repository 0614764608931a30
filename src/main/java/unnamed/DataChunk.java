/*
 * Plain holder grouping a string, an int count and a byte array.
 */
package unnamed;

final class DataChunk
{
	public String text;
	public int count;
	public byte[] bytes;
	
	public DataChunk() {}
}
