/*
 * Marker annotation for methods, kept at runtime so it can be read by reflection.
 */
package global.ibuild.libraries;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SessMgr {
}
