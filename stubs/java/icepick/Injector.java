// Stand-in for the icepick runtime (not served): base classes and Bundle helper for the $$Icepick classes.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Injector {

    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    public static class View<T> extends Injector {
        public Parcelable restore(T target, Parcelable state) {
            return state;
        }

        public Parcelable save(T target, Parcelable state) {
            return state;
        }
    }

    /** Keys are the injector's base key plus the field name. */
    public static class Helper {
        private final String baseKey;

        /**
         * The bundlers map is ignored here; the library's Helper keeps it to save and restore
         * fields through a custom Bundler.
         */
        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
        }

        public boolean getBoolean(Bundle state, String key) { return state.getBoolean(baseKey + key); }
        public void putBoolean(Bundle state, String key, boolean x) { state.putBoolean(baseKey + key, x); }

        public int getInt(Bundle state, String key) { return state.getInt(baseKey + key); }
        public void putInt(Bundle state, String key, int x) { state.putInt(baseKey + key, x); }

        public Integer getBoxedInt(Bundle state, String key) {
            return state.containsKey(baseKey + key) ? state.getInt(baseKey + key) : null;
        }
        public void putBoxedInt(Bundle state, String key, Integer x) {
            if (x != null) state.putInt(baseKey + key, x);
        }

        public double getDouble(Bundle state, String key) { return state.getDouble(baseKey + key); }
        public void putDouble(Bundle state, String key, double x) { state.putDouble(baseKey + key, x); }

        public String getString(Bundle state, String key) { return state.getString(baseKey + key); }
        public void putString(Bundle state, String key, String x) { state.putString(baseKey + key, x); }

        public Bundle getBundle(Bundle state, String key) { return state.getBundle(baseKey + key); }
        public void putBundle(Bundle state, String key, Bundle x) { state.putBundle(baseKey + key, x); }

        public Parcelable getParcelable(Bundle state, String key) { return state.getParcelable(baseKey + key); }
        public void putParcelable(Bundle state, String key, Parcelable x) { state.putParcelable(baseKey + key, x); }

        public <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle state, String key) {
            return state.getParcelableArrayList(baseKey + key);
        }
        public void putParcelableArrayList(Bundle state, String key, ArrayList<? extends Parcelable> x) {
            state.putParcelableArrayList(baseKey + key, x);
        }

        public ArrayList<String> getStringArrayList(Bundle state, String key) { return state.getStringArrayList(baseKey + key); }
        public void putStringArrayList(Bundle state, String key, ArrayList<String> x) { state.putStringArrayList(baseKey + key, x); }

        public Serializable getSerializable(Bundle state, String key) { return state.getSerializable(baseKey + key); }
        public void putSerializable(Bundle state, String key, Serializable x) { state.putSerializable(baseKey + key, x); }

        /** The view's own state is nested in a new Bundle that also takes the injector's fields. */
        public Parcelable getParent(Bundle state) { return state.getParcelable(baseKey + "$$SUPER"); }
        public Bundle putParent(Parcelable parent) {
            Bundle state = new Bundle();
            state.putParcelable(baseKey + "$$SUPER", parent);
            return state;
        }
    }
}
