/*
 * Wraps a java Thread that runs a subclass's runInternal between two lists of child tasks,
 * "before" and "after", then reports completion by posting a message to a Handler. Children run
 * synchronously on the same worker thread through their own run(). Their exceptions either stop
 * the chain (hard stop, the default) or are queued and reported only if the main body finishes
 * without error. cancel() sets a volatile flag and interrupts; a canceled run skips the remaining
 * children and posts no completion message. Children are consumed from their lists as they run, so
 * they belong in the lists before start.
 */
package talnotec.cueBrain.Utility;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

public abstract class BetterThread
{
	private Thread m_thread = null;
	private Handler m_messageHandler = null;
	private int m_messageToReturn = 0;
	private volatile boolean m_cancelRequested = false;
	private Exception m_errorException;
	
	/**
	 * Defaults to true, so a failing child stops everything after it.
	 */
	private volatile boolean m_childThreadExceptionHardStop = true;
	private LinkedList<BetterThread> m_beforeThreads = null;
	private LinkedList<BetterThread> m_afterThreads = null;
	private LinkedList<Exception> m_childErrorExceptions = null;
	
	/**
	 * Runs on the worker thread just before the completion message is posted.
	 */
	private Runnable m_sameThreadRunnable = null;
	
	
	public BetterThread( Handler messageHandler, int messageToReturnWhenDone )
	{
		m_messageHandler = messageHandler;
		m_messageToReturn = messageToReturnWhenDone;
	}
	
	public void setSameThreadRunnable( Runnable runnable )
	{
		m_sameThreadRunnable = runnable;
	}

	@Override
	protected void finalize()
	{
		cancel();
	}
	
	
	public void cancel()
	{
		m_cancelRequested = true;
		interrupt();
	}
	
	public void interrupt()
	{
		synchronized( this )
		{
			if( m_thread != null )
			{
				m_thread.interrupt();
			}
		}
	}
	
	public long getId()
	{
		synchronized( this )
		{
			return  m_thread.getId();
		}
	}
	
	public boolean wasCanceled()
	{
		return m_cancelRequested;
	}
	
	
	public void start()
	{
		// The lock plus the null check make a second start() a no-op.
		synchronized( this )
		{
			if( m_thread == null )
			{
				final BetterThread thread = this;
				m_thread = new Thread()
				{
					@Override
					public void run()
					{
						thread.run();
					}
				};
				// Runs one step below normal priority, so background work yields to the UI thread.
				m_thread.setPriority( Thread.NORM_PRIORITY - 1 );
				m_thread.start();
			}
		}
	}
	
	/**
	 * Public so a parent can run child tasks inline on its own worker thread; the thread created
	 * in start() also enters here.
	 */
	public final void run()
	{
		runChildThreads( m_beforeThreads );
		
		// In hard-stop mode a child error skips runInternal. In soft mode children only queue
		// their errors, so runInternal still runs.
		if( m_errorException == null || ! m_childThreadExceptionHardStop )
		{
			try
			{
				runInternal();
			}
			catch( Exception e )
			{
				m_errorException = e;
			}
		}
		
		// runChildThreads stops when an error is already recorded, so after-children are skipped
		// if runInternal threw.
		runChildThreads( m_afterThreads );
		
		if( ! m_cancelRequested )
		{
			if( m_errorException == null )
			{
				// Only the first queued child error is reported; with two soft failures, the
				// second stays in the queue.
				m_errorException = popChildErrorException();
			}
			notifyCompletedWithoutCanceling();
		}
	}
	
	private Exception popChildErrorException()
	{
		Exception errorException = null;
		if( m_childErrorExceptions != null && ! m_childErrorExceptions.isEmpty() )
		{
			errorException = m_childErrorExceptions.remove();
			if( m_childErrorExceptions.isEmpty() )
			{
				m_childErrorExceptions = null;
			}
		}
		return errorException;
	}
	
	private void runChildThreads( LinkedList<BetterThread> threads )
	{
		// Each child is removed before it runs, so the list empties as it goes, and a rerun of
		// this object finds no children.
		while( getErrorException() == null && ! wasCanceled() && threads != null && ! threads.isEmpty() )
		{
			BetterThread childThread = threads.remove();
			childThread.run();
	
			Exception errorException = childThread.getErrorException();
			if( errorException != null )
			{
				// Hard stop records the error on this thread, which also ends this loop on its
				// next check.
				if( m_childThreadExceptionHardStop )
				{
					m_errorException = errorException;
				}
				else
				{
					if( m_childErrorExceptions == null )
					{
						m_childErrorExceptions = new LinkedList<Exception>();
					}
					m_childErrorExceptions.add( errorException );
				}
			}
		}
	}
	
	protected void notifyCompletedWithoutCanceling()
	{
		if( m_sameThreadRunnable != null )
		{
			m_sameThreadRunnable.run();
		}
		notifyDefaultMessage();
	}
	
	protected void notifyDefaultMessage()
	{
		notifyMessage( m_messageToReturn );
	}
	
	/**
	 * The message carries this thread as its obj, so a handler can tell whose message it is.
	 */
	protected void notifyMessage( int message )
	{
		if( m_messageHandler != null )
		{
			// The thread itself travels as msg.obj, so one handler can tell several threads apart.
			Message.obtain( m_messageHandler, message, this ).sendToTarget();
		}
	}


	public Exception getErrorException()
	{
		return m_errorException;
	}

	
	protected void setChildThreadExceptionHardStop( boolean hardStop )
	{
		m_childThreadExceptionHardStop = hardStop;
	}
	

	/**
	 * The list is created lazily under the same lock start() uses.
	 */
	protected void addChildBefore( BetterThread thread )
	{
		if( thread != null )
		{
			// TODO: Make sure we have not already been started
			synchronized( this )
			{
				if( m_beforeThreads == null && m_beforeThreads == null )
				{
					m_beforeThreads = new LinkedList<BetterThread>();
				}
				m_beforeThreads.add( thread );
			}
		}
	}
	
	protected void addChildAfter( BetterThread thread )
	{
		if( thread != null )
		{
			synchronized( this )
			{
				if( m_afterThreads == null )
				{
					m_afterThreads = new LinkedList<BetterThread>();
				}
				m_afterThreads.add( thread );
			}
		}
	}
	
	
	// Override
	abstract protected void runInternal() throws Exception;
}
