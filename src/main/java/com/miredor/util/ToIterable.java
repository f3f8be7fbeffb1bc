package com.miredor.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Adapter that lets an Enumeration be used in a for-each loop.
 */

public class ToIterable<T> implements Iterable<T> {

    private final Enumeration<?> enumeration;


    /** Wrap an enumeration.
     *
     *  @param  enumeration   The elements, read as type T.
     */

    public ToIterable(Enumeration<?> enumeration) {
        this.enumeration = enumeration;
    }


    @SuppressWarnings("unchecked")
    public Iterator<T> iterator() {
        return Collections.list((Enumeration<T>) enumeration).iterator();
    }
}
