/*
 * Reference-counted holder that starts with one retain; release reports whether any retains
 * remain.
 */
package com.meldetec.rutando.intro.Global;

public class RetainedValue<T> {

    private T value;
    private int retainCount;

    public RetainedValue(T value) {
        retainCount = 1;
        this.value = value;
    }

    public void retain() {
        retainCount++;
    }

    public T get() {
        return value;
    }

    public boolean release() {
        // Releasing past zero throws.
        if (retainCount < 1) throw new IllegalStateException("not retains available to subtract");
        retainCount--;
        return (retainCount > 0);
    }
}
