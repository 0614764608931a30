/*
 * Receives a pair of ints through setRange and indexed strings through setEntry.
 */
package unnamed;

public interface ValueSink
{
	public void setRange(int i, int j);
	public void setEntry(int i, String s);
}
