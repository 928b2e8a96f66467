/*
 * Runtime-retained type annotation describing a whole service: its name, description, Java, C++
 * and C# namespaces, snap-in name and the cmdlet annotation names it groups.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CmdletService 
{
  String Name();
  String Desc() default "";
  
  String JavaPackage() default "";
  String CppNamespace() default "";
  String CsNamespace() default "";
  String SnapinName() default "";
 
  String[] CmdletAnnotations();
}
