// Stand-in for the maker's widget library: finds the class AndroidAnnotations generates for an
// annotated class (Foo -> Foo_) and creates it.
package com.library.android.widget.utils;

public final class WidgetGenerated_ClassUtils {

    private WidgetGenerated_ClassUtils() {
    }

    /** The generated subclass c.getName() + "_". */
    public static <T> Class<? extends T> get(Class<T> c) {
        try {
            return Class.forName(c.getName() + "_", true, c.getClassLoader()).asSubclass(c);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no generated class for " + c.getName(), e);
        }
    }

    /** A new instance of the generated subclass, through its public no-argument constructor. */
    public static <T> T newInstance(Class<T> c) {
        try {
            return get(c).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + c.getName() + "_", e);
        }
    }
}
