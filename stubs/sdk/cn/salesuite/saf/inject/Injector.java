// Stand-in for the SAF framework's Injector (no registry serves SAF). Own code written from the
// app's callers: fills @InjectView fields with views found by id and @InjectExtra fields with the
// activity's intent extras (a missing extra, or one of another type, leaves the field as it is).
package cn.salesuite.saf.inject;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Field;

import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;

public class Injector {

    public static void injectInto(Activity activity) {
        Bundle extras = activity.getIntent() == null ? null : activity.getIntent().getExtras();
        inject(activity, activity.getWindow().getDecorView(), extras);
    }

    public static void injectInto(Object target, View root) {
        inject(target, root, null);
    }

    private static void inject(Object target, View root, Bundle extras) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    InjectView view = f.getAnnotation(InjectView.class);
                    if (view != null) {
                        f.setAccessible(true);
                        f.set(target, root.findViewById(view.id()));
                    }
                    InjectExtra extra = f.getAnnotation(InjectExtra.class);
                    if (extra != null && extras != null && extras.containsKey(extra.key())) {
                        Object value = extras.get(extra.key());
                        if (value != null && wrap(f.getType()).isInstance(value)) {
                            f.setAccessible(true);
                            f.set(target, value);
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static Class<?> wrap(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }
}
