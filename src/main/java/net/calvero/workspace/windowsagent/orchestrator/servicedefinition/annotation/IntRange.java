/*
 * Integer bounds for a parameter; Applies false marks them unused.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

public @interface IntRange
{	
	boolean Applies() default true;
	
	int Min();
	int Max();
}
