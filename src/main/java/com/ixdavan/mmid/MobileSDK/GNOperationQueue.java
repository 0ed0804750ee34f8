package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

/**
 * Queue of operations/tasks that manages the order tasks are executed when
 * waiting for login, preventing too many concurrent requests from being fired off,
 * and ensuring tasks start even if multiple operations finish at
 * the same time.
 * 
 *
 */
class GNOperationQueue {
	
	/** Maximum number of web service operations that can be in progress at a time */
    static final int MAX_OPERATIONS = 3;
	
	GNConfig config;
	
	/**
	 * The waiting list is first in, first out; the executing list never grows beyond
	 * MAX_OPERATIONS.
	 */
	ArrayList<GNOperation> waiting;
	ArrayList<GNOperation> executing;

	GNOperationQueue(GNConfig inConfig) {
		config = inConfig;
		waiting = new ArrayList<GNOperation>();
		executing = new ArrayList<GNOperation>();
	}

	/**
	 * Add one operation to the queue, and start executing it if possible.
	 * @param task	next task to run
	 */
	void enque(GNOperation task)
	{			
		// A task runs at once only when fewer than 3 are running and no registration result is
		// pending. Otherwise it waits until a slot frees or login completes.
		if (executing.size() < MAX_OPERATIONS && !config.isRegisterResultPending()) {
			executing.add(task);
			task.executeOperation();
		} else {
			waiting.add(task);
		}
	}

	/**
	 * Remove the chosen task from one of the two task queues - queued or executing.
	 * after removing the operation from the executing queue, 
	 * enque the next operation and start executing it
	 * @param op	task to remove
	 */
	void removeFromQueue(GNOperation op)
	{
		// Only the removal of an executing task frees a slot. That slot goes straight to the
		// oldest waiting task.
		boolean wasRemoved = executing.remove(op);
		if (wasRemoved) {
			if (waiting.size() > 0) {
				GNOperation nextOp = waiting.remove(0);
				executing.add(nextOp);
				nextOp.executeOperation();
			}
		} else {
			// remove from waiting list
			GNAssert.Assert(waiting.remove(op), "failed to remove operation from waiting queue");
		}
	}
		
	/**
	 * When login fails, report the error back to the caller
	 * for all operations waiting in the queue at that time.
	 */
	void webservicesLoginFailed(GNResult result) {
		// nothing should be executing yet, since we haven't successfully registered
		GNAssert.Assert(executing.size() == 0, "should be no executing tasks before login");
		// Every task that is waiting at login failure gets the same result; none of them is
		// executed.
		for (GNOperation op : waiting) {
			op.reportLoginError(result);
		}
		// after we report errors to all currently queued items, clear the waiting list
		waiting.clear();
	}

	/**
	 * When login works, start executing waiting operations up to the limit.
	 */
	void webservicesLoginWorked() {
		// register is successful, so anything in the queue will be pending, and will need to be executed
		while ( (executing.size() < MAX_OPERATIONS) && (waiting.size() != 0) )
		{
			// The oldest tasks start first, until 3 are running or the waiting list is empty.
			GNOperation nextOp = waiting.remove(0);
			executing.add(nextOp);
			nextOp.executeOperation();
		}
	}
}
