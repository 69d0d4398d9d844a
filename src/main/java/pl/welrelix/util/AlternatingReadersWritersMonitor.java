package pl.welrelix.util;

import org.apache.log4j.Logger;

/**
 * Monitoring mechanism for readers and writers. Default implementation of readers has same priority.
 *
 */
public class AlternatingReadersWritersMonitor
{
	/**
	 * Debug logger for reader-writer monitoring.
	 */
	private static final Logger readerWriterLogger = Logger.getLogger("pl.welrelix.util.ReaderWriterMonitor");

	/**
	 * Used to log writers activity - start and end writing.
	 */
	private static final Logger writerLogger = Logger.getLogger("pl.welrelix.util.WriterMonitor");
	
	/**
	 * All counters are read and changed only inside the monitor's synchronized methods, so the
	 * state object itself needs no locking.
	 */
	private static class MonitorState
	{
		/**
		 * Table of number of readers in current batch.
		 */
		int[] nr = new int[2];	// nr.length = 2
		
		/**
		 * Indicates which batch of readers is currently reading - current readers batch.
		 */
		int thisBatch = 0;
		
		/**
		 * Indicates which batch of readers will wait for next writer, ie. next batch.
		 */
		int nextBatch = 1 - thisBatch;
		
		/**
		 * Indicates whether writer is writing.
		 */
		int nw = 0;
		
		/**
		 * Indicates number of writers waiting for some readers to end reading.
		 */
		int nwTotal = 0;
	}
	
	private MonitorState state;
	
	/**
	 * Creates <code>AlternatingReadersWritersMonitor</code> object.
	 */
	public AlternatingReadersWritersMonitor()
	{
		state = new MonitorState();
	}
	
	/**
	 * Starts reading by readers. If there are no writers, reader is added to the current batch and reads immediately,
	 * otherwise it is added to the next batch and waits until that batch becomes current.
	 * (Can be used only to readers - code doesn't verify that)
	 * 
	 * @throws InterruptedException
	 */
	public synchronized void startReading() throws InterruptedException {
		
		// Readers join the current batch only while no writer is waiting or writing; once a writer
		// has announced itself, new readers queue in the next batch so the writer cannot be
		// starved.
		if(state.nwTotal == 0) {
			// add reader to this batch
			state.nr[state.thisBatch]++;
		}
		else {
			// reader has to wait for next batch and that's it
			state.nr[state.nextBatch]++;
			
			// The batch index is captured now because stopWriting swaps the indices; the reader
			// proceeds only when a swap makes its captured batch the current one.
			int myBatch = state.nextBatch;
			// wait for his turn:
			while(state.thisBatch != myBatch ) {
				try {
					wait();
				} catch (InterruptedException e) {
					// An interrupted reader leaves its batch, so that batch does not keep writers
					// waiting once it becomes current.
					state.nr[myBatch]--;
					notifyAll();
					throw e;
				}
			}
		}
	}
	
	/**
	 * Starts reading by readers. If there are no writers, reader is added to the current batch and reads immediately,
	 * otherwise it is added to the next batch and waits until that batch becomes current.
	 * (Can be used only to readers - code doesn't verify that)
	 * 
	 * @param debugMsg message which can help debug problems.
	 * @throws InterruptedException
	 */
	public void startReading(String debugMsg) throws InterruptedException
	{
		if(readerWriterLogger.isDebugEnabled())
			readerWriterLogger.debug("startReading() called in thread "+Thread.currentThread()+" debug msg: "+debugMsg);
		
		startReading();
	}
	
	/**
	 * Ends readers access to this monitor. 
	 * Verifies that there was actual lock for reading.
	 *
	 * @param debugMsg message which can help debug problems.
	 */
	public void stopReading(String debugMsg) {
		if(readerWriterLogger.isDebugEnabled())
			readerWriterLogger.debug("stopReading() called in thread "+Thread.currentThread()+" debug msg: "+debugMsg);
		
		stopReading();
	}

	
	/**
	 * Ends readers access to this monitor. 
	 * Verifies that there was actual lock for reading.
	 *
	 */
	public synchronized void stopReading() {
		// remove one reader from current batch:
		state.nr[state.thisBatch]--;
		
		// check if there was a reader
		if( state.nr[state.thisBatch] < 0 )
		{	
			if(readerWriterLogger.isDebugEnabled())
				readerWriterLogger.debug("ERROR: state.nr[state.thisBatch] = "+state.nr[state.thisBatch] +" in stopReading() called in thread "+Thread.currentThread()+" stacktrace: ",new Exception());			

			// An unmatched stopReading is logged and clamped to zero so the count never goes
			// negative and later writers are not blocked forever.
			state.nr[state.thisBatch] = 0;
		}

		// if that's the last reader from batch wake up all waiting threads (readers and writers):
		if( state.nr[state.thisBatch] == 0 ) {
			// Waking everyone is needed because waiting writers and waiting readers share the same
			// monitor condition.
			notifyAll();
		}
		
	}
	
	/**
	 * Tells that writer wants to obtain readers lock. It increases # of writers,
	 * checks if there are readers in the current batch or an active writer and blocks if there are any.
	 *
	 * @throws InterruptedException
	 */
	public synchronized void startWriting() throws InterruptedException {
		// add writer and go to sleep if there are some readers or writers
		state.nwTotal++;
		// A writer proceeds only when the current batch is empty and no other writer holds the
		// lock; readers queued in the next batch do not block it.
		while ( (state.nr[state.thisBatch] + state.nw) != 0){
			// this is loop on synchronized object so use wait() :
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupted writer withdraws. If no other writer is left, the current readers
				// join the readers queued behind it and that batch becomes current, so no reader
				// waits for a swap that would never come.
				state.nwTotal--;
				if (state.nwTotal == 0) {
					state.nr[state.nextBatch] += state.nr[state.thisBatch];
					state.nr[state.thisBatch] = 0;
					int tmp = state.thisBatch;
					state.thisBatch = state.nextBatch;
					state.nextBatch = tmp;
					notifyAll();
				}
				throw e;
			}
		}
		// now there is this single writer writing so it indicates that it is here
		state.nw = 1;
	}
	
	/**
	 * Tells that writer wants to obtain readers lock. It increases # of writers,
	 * checks if there are readers in the current batch or an active writer and blocks if there are any.
	 *
	 * @param debugMsg msg which can help debug problems.
	 * @throws InterruptedException
	 */
	public void startWriting(String debugMsg) throws InterruptedException
	{
		if(readerWriterLogger.isDebugEnabled())
			readerWriterLogger.debug("startWriting() called in thread "+Thread.currentThread()+" debug msg: "+debugMsg);
		if(writerLogger.isDebugEnabled())
			writerLogger.debug("startWriting() called in thread "+Thread.currentThread()+" debug msg: "+debugMsg);
		
		startWriting();
	}


	/**
	 * Ends writers lock. It decrements number of writers, marks that the writer ended, swaps reading batches and notifies.
	 *
	 */
	public synchronized void stopWriting() {
		
		// Clearing nw before the swap lets a waiting writer pass its loop once the new current
		// batch has drained.
		state.nw = 0;
		// remove writer from the total count
		state.nwTotal--;
		
		if( state.nwTotal < 0 )
		{	
			if(readerWriterLogger.isDebugEnabled())
				readerWriterLogger.debug("ERROR: state.nwTotal = "+state.nwTotal +" in stopWriting() called in thread "+Thread.currentThread()+" stacktrace: ",new Exception());			
			if(writerLogger.isDebugEnabled())
				writerLogger.debug("ERROR: state.nwTotal = "+state.nwTotal +" in stopWriting() called in thread "+Thread.currentThread()+" stacktrace: ",new Exception());			

			// An unmatched stopWriting is clamped to zero; otherwise readers would see a nonzero
			// waiting count and queue behind a writer that does not exist.
			state.nwTotal = 0;
		}
		
		// swap batches:
		int tmp = state.thisBatch;
		// After the swap, readers that queued behind the writer become the current batch and are
		// released by notifyAll; the old current batch, now empty, collects later arrivals.
		state.thisBatch = state.nextBatch;
		state.nextBatch = tmp;
		// and notify all waiting readers and writers
		notifyAll();
	}

	
	/**
	 * Ends writers lock. It decrements number of writers, marks that the writer ended, swaps reading batches and notifies.
	 *
	 * @param debugMsg msg which can help debug problems.
	 */
	public void stopWriting(String debugMsg) {
		if(readerWriterLogger.isDebugEnabled())
			readerWriterLogger.debug("stopWriting() called in thread "+Thread.currentThread()+" debug msg: "+debugMsg);
		if(writerLogger.isDebugEnabled())
			writerLogger.debug("stopWriting() called in thread "+Thread.currentThread()+" debug msg: "+debugMsg);

		stopWriting();
	}

}
