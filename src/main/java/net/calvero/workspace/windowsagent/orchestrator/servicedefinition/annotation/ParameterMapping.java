/*
 * Marks an operation field filled from the request entry named by value; Required makes
 * mapParameters throw when it is absent.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ParameterMapping
{
  String value();
  
  boolean Required() default false;
}
