/*
 * Callbacks for a connection's status, errors, received bytes with valid length, events and
 * lifecycle steps.
 */
package unnamed;

public interface ProtocolListener
{
	public abstract void onStatus(int code);
	public abstract void onData(byte[] data, int length);
	public abstract void onError(int code, String message);
	public abstract void onEvent(byte who, int length);
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onFinish();
}
