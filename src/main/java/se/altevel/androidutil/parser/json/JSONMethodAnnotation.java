/*
 * Runtime-visible marker for methods with two flags, parseManually and runAfterParsed, both false
 * by default, for reflection-based JSON parsing code to read.
 */
package se.altevel.androidutil.parser.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface JSONMethodAnnotation {
	

	boolean parseManually() default false;
	
	boolean runAfterParsed() default false;
}
