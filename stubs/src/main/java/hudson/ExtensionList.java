/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

/**
 * The registered instances of one type: one instance of each {@link Extension} class found
 * through the sezpoz index, plus whatever is added to the list.
 */
public final class ExtensionList<T> extends ArrayList<T> {

    private static List<Object> extensions;

    private static final Map<Class<?>, ExtensionList<?>> LISTS = new HashMap<>();

    /** Returns the list of registered instances of {@code type}, the same list on every call. */
    @SuppressWarnings("unchecked")
    public static synchronized <U> ExtensionList<U> lookup(Class<U> type) {
        if (extensions == null) {
            List<Object> found = new ArrayList<>();
            for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
                try {
                    found.add(item.instance());
                } catch (InstantiationException e) {
                    throw new IllegalStateException("Cannot create extension " + item.className(), e);
                }
            }
            extensions = found;
        }
        ExtensionList<U> list = (ExtensionList<U>) LISTS.get(type);
        if (list == null) {
            list = new ExtensionList<>();
            for (Object extension : extensions) {
                if (type.isInstance(extension)) {
                    list.add(type.cast(extension));
                }
            }
            LISTS.put(type, list);
        }
        return list;
    }

    /** Returns the only registered instance of {@code type}. */
    public static <U> U lookupSingleton(Class<U> type) {
        ExtensionList<U> list = lookup(type);
        if (list.size() != 1) {
            throw new IllegalStateException("Expected one instance of " + type.getName() + " but got " + list.size());
        }
        return list.get(0);
    }
}
