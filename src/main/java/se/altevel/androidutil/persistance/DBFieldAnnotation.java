/*
 * Marks persisted fields; the manager here reads only primaryKey, taking the first declared field
 * that sets it as the object's key field.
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
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)

public @interface DBFieldAnnotation
{
	
	int length() default 0;
	
	boolean primaryKey() default false;
	
	boolean allowNull() default true;
	
	String table() default "";
	
	String column() default "";

}
