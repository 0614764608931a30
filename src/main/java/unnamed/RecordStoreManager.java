package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// This class manages one record store.
// It can open only one record store at a time.



public final class RecordStoreManager implements Runnable
{
	private String storeName = null;
	private RecordStore store = null;
	private byte[] pendingData;
	private ValueSink callback;
	private Thread worker;
	private int requestId;



	// Constructor
	public RecordStoreManager (ValueSink callback, String storeName)
	{
		this.callback = callback;
		this.storeName = storeName;
		// Open the record store or create it.
		try
		{
			// True creates the store if missing, 0 is the private authorization mode, and the last
			// true makes it writable. A failure is ignored and leaves store null.
			store = RecordStore.openRecordStore(storeName, true, 0, true);
		}
		catch (RecordStoreException rste) {}
		// Passed back with every callback so the receiver can tell which manager answered. closeStore()
		// resets it to 0.
		requestId = StringUtil.nextId();
	}


	// opens another store (or creates it); the current one is not closed
	public final void openStore(String storeName)
	{
		try
		{
			this.storeName = storeName;
			store = RecordStore.openRecordStore(this.storeName, true, 0, true);
		}
		catch (RecordStoreException rste) {}
	}


	// adds one record from a separate thread
	public final void writeAsync(byte[] data)
	{
		// The worker field doubles as a busy flag. While an add is running, further calls are
		// dropped without notice, and null data is ignored.
		if (data != null && worker == null)
		{
			pendingData = data;
			worker = new Thread(this);
			worker.start();
		}
	}


	// runs on the thread started by writeAsync(byte[] data)
	public void run()
	{
		if (worker != null)
		{
			try
			{
				int id = addPendingRecord();
				// Cleared before the callback so the callback itself may start the next
				// asynchronous add.
				worker = null;
				callback.setRange (requestId, id);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				worker = null;
				callback.setEntry (requestId, t.getMessage());
			}
		}
	}


	// adds one record from the calling thread
	public final int addRecord (byte[] data)
	{
		pendingData = data;
		try
		{
			return addPendingRecord();
		}
		catch (Throwable t) {}
		// Record IDs start at 1, so -1 is never a real ID. Any failure ends here, including null
		// data.
		return -1;
	}


	// either called only by new thread or only by main thread - must never be called by both
	private int addPendingRecord() throws RecordStoreException
	{
		// pendingData is shared, so an addRecord call during a running asynchronous add can
		// replace its data.
		int id = store.addRecord (pendingData, 0, pendingData.length);
		pendingData = null;
		return id;
	}


	public final boolean replaceFirstRecord (byte[] data)
	{
		try
		{
			if (data != null)
			{
				// get the first record id
				RecordEnumeration enumr = store.enumerateRecords (null, null, false);
				// With no comparator the enumeration order is unspecified, so the "first" record
				// need not have the lowest ID.
				if (enumr.hasNextElement())
				{
					store.setRecord (enumr.nextRecordId(), data, 0, data.length);
					return true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}


	public final boolean setRecord (int rid, byte[] data)
	{
		try
		{
			if (data != null)
			{
				store.setRecord (rid, data, 0, data.length);
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}


	public final byte[] getFirstRecord()
	{
		byte[] data = null;
		try
		{
			if (store.getNumRecords() > 0)
			{
				RecordEnumeration enumr = store.enumerateRecords (null, null, false);
				if (enumr.hasNextElement())
				{
					int rid = enumr.nextRecordId();
					data = new byte[store.getRecordSize (rid)];
					store.getRecord (rid, data, 0);
				}
			}
		}
		catch (Throwable t)
		{
			return null;
		}
		return data;
	}


	public final int getFirstRecordId()
	{
		int rid = -1;
		try
		{
			if (store.getNumRecords() > 0)
			{
				RecordEnumeration enumr = store.enumerateRecords (null, null, false);
				if (enumr.hasNextElement())
				{
					rid = enumr.nextRecordId();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return rid;
	}


	public final Hashtable getAllRecords()
	{
		try
		{
			Hashtable records = null;
			int count = store.getNumRecords();
			if (count > 0)
			{
				records = new Hashtable (count);
				RecordEnumeration enumr = store.enumerateRecords (null, null, false);
				while (enumr.hasNextElement())
				{
					int rid = enumr.nextRecordId();
					byte[] data = new byte[store.getRecordSize (rid)];
					store.getRecord (rid, data, 0);
					// Keyed by the record ID as decimal text, e.g. record 3 under "3".
					records.put (Integer.toString (rid), data);
				}
			}
			// Null, not an empty table, when the store holds no records.
			return records;
		}
		catch (Throwable t) {}
		return null;
	}



	public final boolean isEmpty()
	{
		try
		{
			if (store.getNumRecords() == 0)
			{
				return true;
			}
		}
		catch (RecordStoreNotOpenException rsnoe)
		{
			rsnoe.printStackTrace();
			return true;
		}
		return false;
	}


	public final boolean deleteRecord (int rid)
	{
		try
		{
			store.deleteRecord (rid);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}


	// removes all records of the current open store
	public final boolean deleteAllRecords()
	{
		try
		{
			RecordEnumeration enumr = store.enumerateRecords (null, null, false);
			while (enumr.hasNextElement())
			{
				store.deleteRecord (enumr.nextRecordId());
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}


	// closes the store and clears all state
	public final void closeStore()
	{
		try
		{
			store.closeRecordStore();
			// Fields are cleared only if closing succeeds; a failed close keeps the old state.
			storeName = null;
			store = null;
			pendingData = null;
			callback = null;
			requestId = 0;
		}
		catch (RecordStoreNotOpenException rsnoe)
		{
		}
		catch (RecordStoreException rste)
		{
		}
	}


	public final int getRequestId()
	{
		return requestId;
	}
}
