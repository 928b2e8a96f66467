/*
 * Types a Cmdlet parameter or output may have. Plain constants use the no-argument constructor and
 * are not objects. PSCredential and the pool, machine, server and VM constants are objects whose
 * ObjectType is their own constant name, with one or two identifying parameter names;
 * VirtualMachine, for example, has "vm_moid" and "vc_id".
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

public enum ParamType
{
  NULL,
  STRING,
  BOOL,
  INT,
  LONG,
  DATE,
  PROPERTYBAG,
  PSCredential(true),
  
  AutomaticPool("pool_id"),  
  AutomaticLinkedClonePool("pool_id"),
  ManualPool("pool_id"),
  ManualUnmanagedPool("pool_id"),
  TerminalServerPool("pool_id"),
  
  DesktopVM("machine_id"),
  DesktopPhysicalMachine("machine_id"),
  
  VIServer("vcServerName"),
  VirtualMachine("vm_moid","vc_id"),
  ;
  
  boolean IsObject;
  boolean MultiParams;
  
  String ObjectType;
  String Parameter1;
  String Parameter2;
  
  /**
   * With hasObjectType false, IsObject is still true but ObjectType and both parameters stay null.
   */
  ParamType(boolean hasObjectType)  
  {
    IsObject = true;
    
    if(hasObjectType)
    {
      ObjectType = this.name();
      Parameter1 = null;
      Parameter2 = null;
    }
  }
  
  ParamType(String parameter) 
  {
    IsObject = true;
    MultiParams = false;
    ObjectType = this.name();
    Parameter1 = parameter;
    Parameter2 = null;
  }
  
  ParamType(String parameter1, String parameter2) 
  {
    IsObject = true;
    ObjectType = this.name();
    Parameter1 = parameter1;
    Parameter2 = parameter2;
  }
  
  ParamType() 
  { 
    IsObject = false;
  }
  
  public boolean isObject()
  {
    return IsObject;
  }
  
  /**
   * MultiParams is never set true by any constructor, so this is false for every constant,
   * including two-parameter VirtualMachine.
   */
  public boolean isMultiValued()
  {
    return MultiParams;
  }
  
  public String getObjectType()
  {
    return ObjectType;
  }
  
  public String getParameter1()
  {
    return Parameter1;
  }
  
  public String getParameter2()
  {
    return Parameter2;
  }
}
