/*
 * Base for one operation, which takes its input from annotated fields rather than reading the
 * request directly. The constructor reads the subclass's Cmdlet annotation for the name. It uses
 * OperationName or, when that is blank, the verb's constant name followed by the noun, so Verb Get
 * and Noun "Pool" give "GetPool". The dispatcher calls configure, which validates and then copies
 * request entries into fields marked with ParameterMapping, and then doWork with the same request
 * and response bags.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.Cmdlet;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.Parameter;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.ParameterMapping;
import net.calvero.workspace.windowsagent.orchestrator.utils.OrchStringConverter;

public abstract class AnnotatedServiceOperation
{
  private String name = null;
  
  /**
   * Stays null, as does name, when the subclass carries no Cmdlet annotation.
   */
  Cmdlet cmdlet = null;
  
  public AnnotatedServiceOperation()
  {
    Class<? extends AnnotatedServiceOperation> type = this.getClass();
    
    if(type.isAnnotationPresent(Cmdlet.class))
    {
      cmdlet = type.getAnnotation(Cmdlet.class);            
      
      name = cmdlet.OperationName();
      
      if(name == null || name.length() <= 0)      
        name = cmdlet.Verb() + cmdlet.Noun();
    }    
  }
  
  
  public void configure(PropertyBag params) throws AnnotatedServiceException
  {
    validateParams(params);    
    mapParameters(params);
  }
  
  public String getName()
  {    
    return name;
  }
    
  public abstract void doWork(PropertyBag in, PropertyBag out) throws AnnotatedServiceException;
  
  public void validateParams(PropertyBag in) throws AnnotatedServiceException
  {
    checkMandatoryParams(in);
  }
 
  
  protected void checkMandatoryParams(PropertyBag params) throws AnnotatedServiceException
  {
    if(cmdlet != null)
    {
      for(Parameter p : cmdlet.Params())
      {           
      }
    }
  }
  
  
  protected void mapParameters(PropertyBag params) throws AnnotatedServiceException
  {
    Class<? extends AnnotatedServiceOperation> cls = this.getClass();
    // Only fields declared on the concrete class are scanned, not inherited ones. They are set
    // without setAccessible, so each must be writable from this class or the
    // IllegalAccessException below is reported.
    for(Field field : cls.getDeclaredFields())
    {
      if(field.isAnnotationPresent(ParameterMapping.class))
      {
        ParameterMapping psm = field.getAnnotation(ParameterMapping.class);
        
        String paramName = psm.value();
        
        boolean required = psm.Required();
        
        // An absent optional entry leaves the field at its initial value.
        if(!params.contains(paramName))
        {
          if(required)
            throw new AnnotatedServiceException("Required parameter " + paramName + " not found in request.");
          else
            continue; // We don't care that it's not there.
        }
        
        try
        {
          // Types must match exactly: primitive boolean or int fields fall through to the
          // unexpected-type error.
          if(field.getType() == Boolean.class)
            field.set(this, params.getBool(paramName, false));
          else if(field.getType() == String.class)        
            field.set(this, params.get(paramName, null));
          else if(field.getType() == Integer.class)
            field.set(this, params.getInt(paramName, 0));
          else if(field.getType() == List.class)
          {
            List<String> list = null;
            
            ParameterizedType lType = null;
            
            try
            {
              // A raw List field has a plain Class as its generic type, so the cast fails here.
              lType = (ParameterizedType)field.getGenericType();
            } catch(ClassCastException ex)
            {
              throw new AnnotatedServiceException("The list field is not parameterized.");
            }
            
            Type[] type = lType.getActualTypeArguments();
            if(type == null || type.length <= 0)
              throw new AnnotatedServiceException("Undefined type for List parameter.");
                        
            Type rType = type[0];
            
            // Only List<String> and List<PropertyBag> are supported; any other element type is
            // rejected.
            if(rType == String.class)
              field.set(this, params.getValues(paramName));
            else if(rType == PropertyBag.class)
              field.set(this, params.getBags(paramName));
            else
              throw new AnnotatedServiceException("Unexpected List type: " + rType.toString());
          }
          else if(field.getType() == Date.class)
            field.set(this, OrchStringConverter.parseDate(params.get(paramName, null)));
          else if(field.getType() == PropertyBag.class)
            field.set(this, params.getBag(paramName));
          else
            throw new AnnotatedServiceException("Unexpected parameter type: " + 
              field.getType().getCanonicalName());
          
        } catch(IllegalArgumentException ex)
        { 
          throw new AnnotatedServiceException("Could not map parameter " + paramName + ". " + ex.getMessage(), ex);
        } catch(IllegalAccessException ex)
        {
          throw new AnnotatedServiceException("Could not map parameter " + paramName + ". " + ex.getMessage(), ex);
        } catch(OrchStringConverter.StringConverterException ex)
        {
          // Date text is parsed by OrchStringConverter, and its format errors get a dedicated
          // message.
          throw new AnnotatedServiceException("Could not map parameter " + paramName + ". The parameter value was not in the expected Date format.", ex);
        } catch(AnnotatedServiceException ex)
        {
          // Errors raised above for list shape or unsupported type are rethrown with the parameter
          // name prefixed, without keeping the original as cause.
          throw new AnnotatedServiceException("Could not map parameter " + paramName + ". " + ex.getMessage());
        } catch(Exception ex)
        {
          // Any other failure is reported with the raw request value to help locate unparsable
          // input.
          throw new AnnotatedServiceException("Could not map parameter " + paramName + ". The value \"" + params.get(paramName, null) + "\" may not have been parsable.", ex);
        }
      }
    }
  }
  
}
