/*
 * Serializes meter events. Callers put state, data, running-data and payment events into one
 * bounded FIFO. A single worker takes them in order, runs each on its own thread, then waits until
 * release is called or the event's timeout passes before taking the next. A state equal to the
 * last state let through is dropped. The queue is a static singleton created by
 * initializeInstance, driven by start and stop, and torn down by destroyInstance.
 */
package com.belroNex.Util.Meter;

import android.util.Log;

import com.belroNex.Util.WeakRunnable;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MeterEventsQueue {

	private static final String TAG = MeterEventsQueue.class.getName();
	private static final int TIMEOUT_COMPLETE_SECONDS = 30;
	private static final int TIMEOUT_SECONDS = 15;

	// Internal variables
	private AtomicBoolean mStarted = new AtomicBoolean(false);

	private static final int QUEUE_CAPACITY = 100; // The size of the event
													// queue

	private static MeterEventsQueue mInstance;

	/**
	 * Holds at most 100 events; put in the add methods blocks the caller while it is full.
	 */
	ArrayBlockingQueue<MeterQueueRunner> mStateQueue = new ArrayBlockingQueue<MeterQueueRunner>(
			QUEUE_CAPACITY);

	/**
	 * Last state let through by the worker, not the last one added; other events do not reset it,
	 * so VACANT, data, VACANT runs VACANT only once.
	 */
	private belroNexMeterState mLastQueuedState;

	/**
	 * Queues a state to be executed.
	 * 
	 * @param state
	 *            the state to be published when it's time for it to be executed
	 */
	public void addState(IMeterStateQueueRunner runner, belroNexMeterState state) {
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("QUEUE STATE " + state.name());
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		try {
			// If the caller is interrupted while waiting for space, the event is lost and only a
			// stack trace is printed.
			mStateQueue.put(new MeterStateQueueRunner(runner, state));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void addData(IMeterDataQueueRunner runner,
			belroNexMeterData data) {
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("QUEUE DATA ");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		try {
			mStateQueue.put(new MeterDataQueueRunner(runner, data));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

	public void addPayment(IMeterPaymentQueueRunner runner,
			belroNexMeterData data) {
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("QUEUE CARD DATA ");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		try {
			mStateQueue.put(new MeterPaymentQueueRunner(runner, data));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

	public void addRunningData(IMeterRunningDataQueueRunner runner,
			belroNexMeterData data) {
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("QUEUE RUNNING DATA ");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		try {
			mStateQueue.put(new MeterRunningDataQueueRunner(runner, data));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Sending Thread Method
	 * 
	 * Executes state
	 */
	Runnable mStateRunner = new WeakRunnable<MeterEventsQueue>(this) {
		public void run() {
			mParent.get().executeState();
		}
	};

	private void executeState() {
		try {
			// Checked only between events. stop interrupts the worker, so a blocked take ends.
			while (mStarted.get()) {

				// Blocks until an event is available; an empty queue parks the worker here.
				final MeterQueueRunner stateRunner = mStateQueue.take();
				if (stateRunner != null) {
					if(MeterStateQueueRunner.class.isInstance(stateRunner)){
						MeterStateQueueRunner stateQueueRunner = (MeterStateQueueRunner) stateRunner;
						// A duplicate is skipped before any thread starts or any wait, so it costs
						// no timeout.
						if(mLastQueuedState == stateQueueRunner.getState()){
							System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
						System.out.println("IGNORING STATE " + mLastQueuedState.name());
						System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
						continue;
						}
						mLastQueuedState = stateQueueRunner.getState();
					}

					System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					System.out.println("EXECUTING: " + stateRunner.getClass().getName());
					System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

					mLock.lock();
					try {
						// Cleared before the handler thread starts, so that handler's release,
						// even an immediate one, is what ends the wait below.
						mReleased = false;
					} finally {
						mLock.unlock();
					}

					// The handler runs on a new thread so the worker can bound it with a timeout;
					// after a timeout that thread keeps running while the next event starts.
					new Thread(new Runnable() {

						@Override
						public void run() {
							stateRunner.run();

						}
					}).start();

					// The result only decides the log line; the next event is taken either way. A
					// VACANT state whose handler never calls release holds the queue for 30
					// seconds, any other event for 15.
					if (!waitExecute(stateRunner.getTimeout())) {
						System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
						System.out.println("TIMEOUT WAITING: " + stateRunner.getClass().getName());
						System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					}

					System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					System.out.println("EXECUTED");
					System.out.println("REMAINING" +mStateQueue.size() );
					System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

				}
			}
		} catch (InterruptedException e) {
			// An interrupt from stop lands here, from take or from the wait, and ends the worker
			// loop.
			e.printStackTrace();
		} catch (Exception ex) {
			// Any other failure also ends the worker, and nothing restarts it.
			Log.e(TAG, "Error sending thread: ", ex);
			ex.printStackTrace();
		}
	}

    private boolean waitExecute(long seconds) throws InterruptedException {
    	System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("AQUIRE LOCK");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        final ReentrantLock l = this.mLock;
        // Interruptible, so stop can end the worker even while it waits for the lock.
        l.lockInterruptibly();
        try {
			// The remaining time shrinks with each awaitNanos, so a wakeup without a release loops
			// back and waits only for what is left.
			long nanos = TimeUnit.SECONDS.toNanos(seconds);
			while (!mReleased) {
				if (nanos <= 0L) {
					return false;
				}
				nanos = mReleaseCondition.awaitNanos(nanos);
			}
			return true;

        } finally {
            l.unlock();
        }
    }

	/**
	 * Each call starts a new worker thread. stop clears the flag, interrupts the worker and drops
	 * the reference.
	 */
	public void start() {
		mStarted.set(true);
		mExecuteThread = new Thread(mStateRunner);
		mExecuteThread.start();
	}

	public void stop() {
		// Cleared before the interrupt so the loop will not take another event even if the
		// interrupt arrives between events.
		mStarted.set(false);
		if (mExecuteThread != null) {
			mExecuteThread.interrupt();
		}
		mExecuteThread = null;
	}

	private Thread mExecuteThread;

	/**
	 * Common shape of a queued event: the work to run and how long the worker waits for release
	 * after starting it.
	 */
	private abstract class MeterQueueRunner {
		/**
		 * In Seconds
		 */
		public abstract long getTimeout();

		public abstract void run();
	}

	private class MeterStateQueueRunner extends MeterQueueRunner {
		IMeterStateQueueRunner mRunner;
		belroNexMeterState mState;

		public MeterStateQueueRunner(IMeterStateQueueRunner runner,
				belroNexMeterState state) {
			mRunner = runner;
			mState = state;
		}

		@Override
		public void run() {
			mRunner.onMeterStateChanged(mState);
		}

		@Override
		public long getTimeout() {
			// VACANT gets 30 seconds, every other state 15.
			return mState == belroNexMeterState.VACANT ? TIMEOUT_COMPLETE_SECONDS
					: TIMEOUT_SECONDS;
		}
		
		public belroNexMeterState getState(){
			return mState;
		}

	}

	private class MeterDataQueueRunner extends MeterQueueRunner {
		IMeterDataQueueRunner mRunner;
		belroNexMeterData mData;

		public MeterDataQueueRunner(IMeterDataQueueRunner runner,
				belroNexMeterData data) {
			mRunner = runner;
			mData = data;
		}

		@Override
		public void run() {
			mRunner.onMeterData(mData);
		}

		@Override
		public long getTimeout() {
				return TIMEOUT_SECONDS;
		}
	}

	private class MeterPaymentQueueRunner extends MeterQueueRunner {
		IMeterPaymentQueueRunner mRunner;
		belroNexMeterData mData;

		public MeterPaymentQueueRunner(IMeterPaymentQueueRunner runner,
				belroNexMeterData data) {
			mRunner = runner;
			mData = data;
		}

		@Override
		public void run() {
			mRunner.onMeterPayment(mData);
		}

		@Override
		public long getTimeout() {
			return TIMEOUT_SECONDS;
		}
	}


	private class MeterRunningDataQueueRunner extends MeterQueueRunner {
		IMeterRunningDataQueueRunner mRunner;
		belroNexMeterData mData;

		public MeterRunningDataQueueRunner(IMeterRunningDataQueueRunner runner,
				belroNexMeterData data) {
			mRunner = runner;
			mData = data;
		}

		@Override
		public void run() {
			mRunner.onMeterRunningData(mData);
		}

		@Override
		public long getTimeout() {
				return TIMEOUT_SECONDS;
		}
	}

	// Executor variables
	  final ReentrantLock mLock = new ReentrantLock(true);
	  private final Condition mReleaseCondition = mLock.newCondition();
	  private boolean mReleased;

    /**
     * Must be called once the current event's handler is done; without it the worker waits out the
     * full timeout. signal wakes the one waiting worker.
     */
    public void release() {
        final ReentrantLock l = this.mLock;
        l.lock();
        try {
            mReleased = true;
            mReleaseCondition.signal();
        } finally {
            l.unlock();
        }
    }

	/**
	 * Null until initializeInstance runs and again after destroyInstance.
	 */
	public static MeterEventsQueue getInstance() {
		return mInstance;
	}

	public static MeterEventsQueue initializeInstance() {
		if (mInstance == null) {
			mInstance = new MeterEventsQueue();
		}
		return mInstance;
	}

	/**
	 * Stops the worker before clearing. Afterwards the old instance has no queue and must not be
	 * used again.
	 */
	public static void destroyInstance() {
		if (mInstance != null) {
			mInstance.stop();
			mInstance.destroy();
			mInstance = null;
		}
	}

	private void destroy() {
		mStateQueue.clear();
		mStateQueue = null;
		mStateRunner = null;
	}



}
