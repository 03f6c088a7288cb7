package se.altevel.androidutil.parser.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the parser find these on fields by reflection. value is the JSON key,
 * which may differ from the field name.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface JSONAnnotation {
	/**
	 * the name of the field in the JSON file
	 */
	String value();
	
	/**
	 * indicating a field that we want to parse even if not being set in the JSON file
	 */
	boolean forced() default false;
	
	boolean parseManually() default false;
	
	String parseManuallyMethod() default "";
	String parseManuallyCompareKey() default "";
	
	String runAfterParsedMethod() default "";
}
