/*
 * Callback type accepted, together with an Object argument, by the MessageHandler.SendMsg and
 * SendChannelMsg overloads that take a response fragment handler.
 */
package net.calvero.workspace.windowsagent.orchestrator;

public interface IResponseFragment {
	public void ResponseFragment(Object obj, PropertyBag response);
}
