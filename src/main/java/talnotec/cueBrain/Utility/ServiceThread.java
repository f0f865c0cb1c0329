package talnotec.cueBrain.Utility;

import talnotec.buildConfig.BuildConfig;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Single worker that runs requests in priority order, High, then Default, then Low, and in FIFO
 * order within each priority. Finished requests, including ones that failed, queue up until they
 * are popped.
 */
public abstract class ServiceThread extends BetterThread {

	// use of synchronized keyword is to prevent the last request returning from isBored() == false, while
	// actually it being bored

	////////////////////////////
	// public types
	////////////////////////////

	public enum Priority {
		High,
		Default,
		Low
	}

	////////////////////////////
	// private data
	////////////////////////////

	private final String TAG = getClass().getSimpleName();

	// unfulfilled requests
	// note that we need to maintain order since the caller to this class may assume requests are fulfilled
	// in order. for instance, he may issue a request "load movie" twice followed by "play movie". we won't
	// play the movie properly if we try and play it first.
	private HashMap<Priority,LinkedList<IServiceThreadRequest> > m_unfulfilledRequests =
			new HashMap<Priority,LinkedList<IServiceThreadRequest> >();
	/**
	 * Kept so that a duplicate of the request currently running can be skipped. It is cleared once
	 * that request is moved to the fulfilled list.
	 */
	private IServiceThreadRequest m_cloneOfRequestBeingFulfilledRightNow = null;


	// fulfilled requests
	private LinkedList<IServiceThreadRequest> m_fulfilledRequests =
			new LinkedList<IServiceThreadRequest>();

	// note that hashing is okay for the key since the key will
	// not change since we keep a deep clone of the original request
	private HashMap<IServiceThreadRequest, Priority> m_unfulfilledRequestsExistence = new HashMap<IServiceThreadRequest, Priority>();


	// #bored
	private volatile boolean m_bored = true;
	/**
	 * The bored message carries a null object and is sent each time the queue is found empty, not
	 * once per idle period.
	 */
	private Handler m_boredMessageHandler = null;
	private int m_boredMessageToReturn = 0;

	////////////////////////////
	// public methods
	////////////////////////////

	public ServiceThread(Handler messageHandler, int messageToReturn) {
		super(messageHandler, messageToReturn);
	}

	public void setBoredHandler(Handler messageHandler, int messageToReturn) {
		// note that the message is not intended to be associated with an actual request
		// the only request parameter is null
		m_boredMessageHandler = messageHandler;
		m_boredMessageToReturn = messageToReturn;
	}

	public void addRequest(IServiceThreadRequest request) {
		addRequestEx(
				request,
				Priority.Default,
				false,	// do not remove the new, same request if unfulfilled
				false	// do not do nothing if request already fulfilled
				);
	}

	/**
	 * When shouldDoNothingIfAlreadyFulfilled is set, the request is skipped if it matches anything
	 * still waiting in the fulfilled list or the request running now. The match uses equals, not
	 * identity.
	 */
	public void addRequestEx(
			IServiceThreadRequest request,
			Priority priority,
			boolean removeExistingIdenticalUnfulfilledRequest,
			boolean shouldDoNothingIfAlreadyFulfilled
			) {
		if (request != null) {
			// create a copy since we keep this reference and don't allow the caller to modify it
			IServiceThreadRequest clonedRequest = request.deepClone();
			if (clonedRequest != null) {
				synchronized (this) {
					if (removeExistingIdenticalUnfulfilledRequest) {
						// Removes only the first equal request it finds.
						removeExistingIdenticalUnfulfilledRequest(request);
					}
					boolean goAhead = true;
					if (shouldDoNothingIfAlreadyFulfilled) {
						if (isRequestAlreadyFulfilled(request)) {
							goAhead = false;
						} else {
							// if the request being fulfilled right now is the same as the one we are about
							// to add right now, we should skip it
							if (m_cloneOfRequestBeingFulfilledRightNow != null) {
								if (request.equals(m_cloneOfRequestBeingFulfilledRightNow)) {
									goAhead = false;
								}
							}
						}
					}
					if (goAhead) {
						LinkedList<IServiceThreadRequest> list = m_unfulfilledRequests.get(priority);
						if (list == null) {
							list = new LinkedList<IServiceThreadRequest>();
							m_unfulfilledRequests.put(priority, list);
						}
						// The clone, not the caller's object, is queued, so later changes by the
						// caller cannot alter the queued request or its hash key.
						list.add(clonedRequest);
						m_unfulfilledRequestsExistence.put(clonedRequest, priority);
						// Set under the lock so isBored cannot report true while a request is
						// queued.
						m_bored = false;
						if (BuildConfig.i_log) Log.v(TAG, StringEx.format("%d addRequest() new request added, priority = %s", getId(), priority.toString()));
					}
				}
				// An interrupt rather than notify. If it lands before the worker reaches wait, the
				// pending interrupt makes wait throw at once, so the wakeup is not lost. It is
				// sent even when the request was skipped, which just causes an extra pass of the
				// loop.
				interrupt(); // in case this thread is waiting
			}
		}
	}

	private void removeExistingIdenticalUnfulfilledRequest(IServiceThreadRequest request) {
		if (request != null) {
			Iterator<Priority> priorityIt = m_unfulfilledRequests.keySet().iterator();
			while (priorityIt != null && priorityIt.hasNext()) {
				Priority priority = priorityIt.next();
				LinkedList<IServiceThreadRequest> list = m_unfulfilledRequests.get(priority);
				if (list != null) {
					// O(n)
					Iterator<IServiceThreadRequest> it = list.iterator();
					while (it.hasNext()) {
						IServiceThreadRequest thisRequest = it.next();
						if (thisRequest != null) {
							if (thisRequest.equals(request)) {
								if (BuildConfig.i_log) Log.v(TAG, StringEx.format("%d removeExistingIdenticalUnfulfilledRequest() found and removed", getId()));
								it.remove();
								// Ends the outer loop. This is what makes removing an emptied list
								// from the map during keySet iteration safe, because the iterator
								// is never advanced again.
								priorityIt = null;
								if (list.isEmpty()) {
									m_unfulfilledRequests.remove(priority);
								}
								m_unfulfilledRequestsExistence.remove(request);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scans every fulfilled request not yet popped, so its cost grows until callers pop results.
	 */
	private boolean isRequestAlreadyFulfilled(IServiceThreadRequest request) {
		boolean already = false;
		if (request != null) {
			synchronized (this) {
				// O(n)
				Iterator<IServiceThreadRequest> it = m_fulfilledRequests.iterator();
				while (it.hasNext()) {
					IServiceThreadRequest thisRequest = it.next();
					if (thisRequest != null) {
						if (thisRequest.equals(request)) {
							if (BuildConfig.i_log) Log.v(TAG, StringEx.format("%d isRequestAlreadyFulfilled() found request", getId()));
							already = true;
							break;
						}
					}
				}
			}
		}
		return already;
	}

	/**
	 * Returns null when nothing is finished. A popped request may hold an error, so check
	 * getErrorException.
	 */
	public IServiceThreadRequest popFulfilledRequest() {
		IServiceThreadRequest request = null;
		synchronized (this) {
			if (!m_fulfilledRequests.isEmpty()) {
				request = m_fulfilledRequests.removeFirst();
			}
		}
		return request;
	}

	// #bored
	public boolean isBored() {
		return m_bored;
	}

	////////////////////////////
	// protected methods
	////////////////////////////

	@Override
	protected void runInternal() throws Exception {
		if (!wasCanceled()) {
			while (!wasCanceled()) {
				// pop request
				IServiceThreadRequest request = null;
				boolean doNotifyBored = false;
				// synchronize to provide isBored() an accurate status
				synchronized (this) {
					// Emptiness of the map means no work, because an empty per-priority list is
					// always removed from it.
					if (m_unfulfilledRequests.isEmpty()) {
						if (BuildConfig.i_log) Log.v(TAG, StringEx.format("%d run() thread is bored", getId()));
						m_bored = true;
						doNotifyBored = true;
					} else {
						request = removeNextUnfulfilledRequest();
						if (request != null) {
							m_cloneOfRequestBeingFulfilledRightNow = request.deepClone();
						}
					}
				}

				// #bored
				// notify bored OUTSIDE the synchronized block, so that the receiver of this message can call
				// one of our public methods without getting a deadlock!
				if (doNotifyBored) {
					notifyBored();
				}

				try {
					if (request == null) {
						if (BuildConfig.i_log) Log.v(TAG, StringEx.format("%d run() no more requests, waiting...", getId()));
						// wait
						synchronized (this) {
							// Wakes only through the interrupt sent by addRequestEx. The
							// InterruptedException is swallowed and the loop re-checks the queue
							// and the cancel flag.
							wait();
						}
					} else {
						// fulfill request
						if (BuildConfig.i_log) Log.v(TAG, StringEx.format("%d run() fulfilling request", getId()));
						fulfillRequest(request);
					}
				} catch (InterruptedException e) {

				} catch (Exception e) {
					if (BuildConfig.i_log) Log.v(TAG, StringEx.format("%d run() exception %s", getId(), e.getMessage()));
					// The failed request still goes to the fulfilled list, with its error
					// attached, and completion is still notified.
					if (request != null) {
						request.setErrorException(e);
					}
				} // note that no errors in this level are rethrown to thread wrapper

				if (request != null) {
					// add to fulfilled requests
					synchronized (this) {
						m_fulfilledRequests.add(request);
						m_cloneOfRequestBeingFulfilledRightNow = null;
					}

					// Sent outside the lock for the same deadlock reason as notifyBored.
					notifyCompletedWithoutCanceling();
				}
			}
			if (BuildConfig.i_log) Log.v(TAG, StringEx.format("%d run() canceled", getId()));
		}
	}

	////////////////////////////
	// private methods
	////////////////////////////

	// #bored
	// should be called from outside the synchronized block
	private void notifyBored() {
		if (m_boredMessageHandler != null) {
			Message.obtain(m_boredMessageHandler, m_boredMessageToReturn, null).sendToTarget();
		}
	}
	
	private IServiceThreadRequest removeNextUnfulfilledRequest() {
		// maintain order for each priority
		IServiceThreadRequest request = removeNextUnfulfilledRequest(Priority.High);
		if (request == null) {
			request = removeNextUnfulfilledRequest(Priority.Default);
			if (request == null) {
				request = removeNextUnfulfilledRequest(Priority.Low);
			}
		}
		if (request != null) {
			m_bored = false;
		}
		return request;
	}

	private IServiceThreadRequest removeNextUnfulfilledRequest(Priority priority) {
		IServiceThreadRequest request = null;
		LinkedList<IServiceThreadRequest> list = m_unfulfilledRequests.get(priority);
		if (list != null) {
			if (BuildConfig.i_log) Log.v(TAG, StringEx.format("%d run() removing unfulfilled request from list, priority %s", getId(), priority.toString()));
			// Never throws here, because lists are removed from the map as soon as they become
			// empty.
			request = list.remove();
			if (list.isEmpty()) {
				m_unfulfilledRequests.remove(priority);
			}
			m_unfulfilledRequestsExistence.remove(request);
		}
		return request;
	}

	////////////////////////////
	// abstract methods
	////////////////////////////

	protected abstract void fulfillRequest(IServiceThreadRequest request) throws Exception;

}
