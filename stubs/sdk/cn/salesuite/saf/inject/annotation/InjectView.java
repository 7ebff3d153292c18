// Stand-in for the SAF framework's @InjectView (no registry serves SAF). Own code: marks a field
// that cn.salesuite.saf.inject.Injector fills with the view of the given id.
package cn.salesuite.saf.inject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
    int id();
}
