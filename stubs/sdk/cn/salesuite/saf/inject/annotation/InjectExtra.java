// Stand-in for the SAF framework's @InjectExtra (no registry serves SAF). Own code: marks a field
// that cn.salesuite.saf.inject.Injector fills from the activity's intent extra of the given key.
package cn.salesuite.saf.inject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectExtra {
    String key();
}
