/*
 * Runs MessageHandler.bridgeShutdown whenever it is executed as a Runnable.
 */
package net.calvero.workspace.windowsagent.orchestrator;

public class ShutdownHandler implements Runnable
{
	@Override
	public void run()
	{	
        MessageHandler.bridgeShutdown();
    }
}
