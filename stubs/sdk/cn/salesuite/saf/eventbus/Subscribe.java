// Stand-in for the SAF framework's @Subscribe (no registry serves SAF). Own code: marks the
// one-argument methods that cn.salesuite.saf.eventbus.EventBus delivers posted events to.
package cn.salesuite.saf.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
