package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Callbacks implemented by every "service" we manage.
 */
public interface IService {

	/**
	 * Initialize the service.
	 * 
	 * @param queueName
	 *            Name of a registered queue
	 * @return True to continue loading the service, false to unload and remove
	 *         it.
	 */
	public boolean Init(String queueName);

	/**
	 * Service is being asked to exit.
	 * 
	 * @return True if the shutdown was accepted, and False if the shutdown
	 *         failed to take effect.
	 */
	public boolean Exit();

	/**
	 * This service should pause its queue.
	 */
	public void Pause();

	/**
	 * This service should resume its queue.
	 */
	public void Continue();

	/**
	 * Create an object that handles work items as they are sent to a queue.
	 * 
	 * @return A new instance of a subclass of WorkItem
	 */
	public WorkItem CreateWorkItem();

}
