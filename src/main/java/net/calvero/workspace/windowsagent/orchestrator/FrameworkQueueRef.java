package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Handle a queue reference for a remote MFW owner
 * 
 * Before sending a message, the system is asked whether a worker is
 * installed for the queue, waiting up to the configured timeout.
 */
public class FrameworkQueueRef {
	final String 		queueName;
	final long			timeout;
	volatile boolean		queueReady;
	
	/**
	 * Constructor
	 * 
	 * @param qname :- Name of queue to manage
	 * @param waitFor :- Time to wait for the queue (sent as the Timeout value)
	 */
	public FrameworkQueueRef(String qname, long waitFor) {
		queueName = qname;
		timeout = waitFor;
		queueReady = false;
	}
	
	/**
	 * Send a message to the queue once it is ready
	 */
	public int SendMsg(String method, PropertyBag request, PropertyBag response)
	{
		// If no worker is installed within the timeout, the message is never sent.
		if (!waitForQueue())
		{
			if (response != null)
				response.setError(MessageHandler.MsgNoQueueHandler, "NoQueueHandler"); // We have no queue there
			return MessageHandler.MsgNoQueueHandler;
		}
		int ret = MessageHandler.SendMsg(queueName, method, request, response);
		// Forget readiness so the next call queries the system queue again.
		if (ret == MessageHandler.MsgNoQueueHandler) {
			queueReady = false;
		}
		return ret;
	}
	
	/**
	 * Enable other applications to wait for the queue without sending a message 
	 */
	public boolean waitForQueue()
	{
		// Once the queue is ready, the system is not asked again until a send reports
		// MsgNoQueueHandler.
		if (!queueReady) {
			PropertyBag p = new PropertyBag();
			PropertyBag r = new PropertyBag();

			p.add("QueueName", queueName);
			p.addLong("Timeout", timeout);
			// This blocks up to the timeout, and only MsgOk marks the queue ready.
			int ret = MessageHandler.SendMsg("system", "IsWorkerInstalled", p, r);
			if (ret == MessageHandler.MsgOk)
				queueReady = true;
		}
		return(queueReady);
	}
	
	/**
	 * Get the name of the queue
	 * @return :- queue name
	 */
	public String getName() {
		return queueName;
	}
}
