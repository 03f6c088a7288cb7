/*
 * With update set to true, marks the static hook that receives the stored rows and both versions
 * when a class's version changes.
 */
package se.altevel.androidutil.persistance;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)

public @interface DBMethodAnnotation
{
	
	boolean update() default false;
	
}
