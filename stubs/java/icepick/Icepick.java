// Stand-in for the icepick runtime (not served): finds <Class>$$Icepick by name (walking up superclasses) and runs its save/restore.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class Icepick {
    private static final Map<Class<?>, Injector> INJECTORS = new HashMap<>();

    private static synchronized Injector getInjector(Class<?> cls) {
        if (INJECTORS.containsKey(cls)) return INJECTORS.get(cls);
        String name = cls.getName();
        Injector injector;
        if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")) {
            injector = null;
        } else {
            try {
                injector = (Injector) Class.forName(name + "$$Icepick", true, cls.getClassLoader()).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                injector = getInjector(cls.getSuperclass());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create Icepick injector for " + name, e);
            }
        }
        INJECTORS.put(cls, injector);
        return injector;
    }

    @SuppressWarnings("unchecked")
    public static <T> void saveInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = (Injector.Object<T>) getInjector(target.getClass());
        if (injector != null) injector.save(target, state);
    }

    @SuppressWarnings("unchecked")
    public static <T> void restoreInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = (Injector.Object<T>) getInjector(target.getClass());
        if (injector != null && state != null) injector.restore(target, state);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> Parcelable saveInstanceState(T target, Parcelable state) {
        Injector.View<T> injector = (Injector.View<T>) getInjector(target.getClass());
        return injector != null ? injector.save(target, state) : state;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> Parcelable restoreInstanceState(T target, Parcelable state) {
        Injector.View<T> injector = (Injector.View<T>) getInjector(target.getClass());
        return injector != null && state != null ? injector.restore(target, state) : state;
    }
}
