/*
 * Dispatches named operations for a service to per-request operation objects, with an optional
 * fallback handler. Init first stores getLegacy's handler and then runs the subclass's
 * registerOperations, which calls registerOpFactory to fill a map keyed by upper-cased name. Each
 * Worker from CreateWorkItem records the caller's user domain name in a thread-local. It then
 * creates, configures and runs an operation when the name matches, or passes unmatched names to
 * the fallback. Exit drops the handler and the map, so it must come after all dispatching.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

import java.util.HashMap;
import java.util.Map;

import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

import org.apache.log4j.Logger;

public abstract class AnnotatedService extends MessageHandler implements IService
{
  /**
   * Per-thread caller name, set on every dispatch and not cleared here, so getUserName returns the
   * last value seen on that thread.
   */
  protected static ThreadLocal<String> userName = new ThreadLocal<String>();
  public static final String FORWARD_USERNAME = "__FORWARD_UNAME";
  public static final String FORWARD_USERNAME_SIGNED = "__FORWARD_UNAME_SIGNED";
  
  public static String getUserName()
  {
    return userName.get();
  }
  
  public void setUserName(PropertyBag rParams, Worker worker)
  {
    userName.set(worker.getUserDomainName());
  }
  
  protected static final Logger log = Logger.getLogger(AnnotatedService.class);

  /**
   * Factories keyed by upper-cased operation name; null after Exit.
   */
  Map<String, AnnotatedServiceOpFactory> operationFactories;
  {
    operationFactories = new HashMap<String, AnnotatedServiceOpFactory>();
  }

  LegacyOperations legacyOperations;

  private void clearOperationFactories()
  {
    operationFactories.clear();
    operationFactories = null;
  }
  
  public abstract void registerOperations() throws AnnotatedServiceException;

  public abstract LegacyOperations getLegacy();
  
  public abstract String getName();

  /**
   * Names are compared upper-cased, so registering "getPool" after "GetPool" throws as a
   * duplicate.
   */
  public void registerOpFactory(AnnotatedServiceOpFactory factory) throws AnnotatedServiceException
  {
    String name = factory.getName();
    if (name != null)
    {
      name = name.toUpperCase();
      if (operationFactories.containsKey(name))
        throw new AnnotatedServiceException("An operation with the name \"" + name
            + "\" already exists.");
      else
        operationFactories.put(name, factory);
    }
    else
    {
      throw new AnnotatedServiceException("No name provided for operation.");
    }
  }

  /**
   * Any registration error is logged and reported as false; factories registered before the
   * failure stay in the map.
   */
  @Override
  public boolean Init(String cfg)
  {
    try
    {
      legacyOperations = getLegacy();
      
      registerOperations();

      return true;
    }
    catch (AnnotatedServiceException ex)
    {
      log.error("Unable to register operations for the service " + getName() + ": " + ex.getMessage());
    }

    return false;
  }

  @Override
  public boolean Exit()
  {
    legacyOperations = null;
    clearOperationFactories();
    return true;
  }

  @Override
  public WorkItem CreateWorkItem()
  {
    return this.new Worker();
  }

  @Override
  public void Pause()
  {
  }

  @Override
  public void Continue()
  {
  }

  public class Worker extends WorkItem
  {
    public String getUserDomainName()
    {      
      return UserDomainName();
    }
    
    @Override
    public boolean MessageHandler(String operationName, PropertyBag requestParams,
        PropertyBag responseParams)
    {
      try
      {
        boolean handled = false;

        String upperName = operationName.toUpperCase();
        
        setUserName(requestParams, this);
        
        // A new operation per request keeps one request's mapped fields from reaching another.
        if (operationFactories.containsKey(upperName))
        {
          AnnotatedServiceOperation op = operationFactories.get(upperName)
              .createOperation();

          op.configure(requestParams);

          op.doWork(requestParams, responseParams);

          handled = true;
        }
        else if (legacyOperations != null)
        {
          // The fallback gets the name in its original case.
          handled = legacyOperations.MessageHandler(operationName, requestParams,
              responseParams);
        }

        return handled;
      }
      catch (Throwable ex)
      {
        log.error("Error in " + getName() + " service: " + ex.getMessage());
        log.debug("Error in " + getName() + " service: " + ex.getMessage(), ex);

        responseParams.setError(ex.getMessage());

        return false;
      }
    }
  }
}
