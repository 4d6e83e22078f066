// Stand-in for the icepick runtime (not served): custom field bundler type (only used as a map value type).
package icepick;

public interface Bundler<T> {
}
