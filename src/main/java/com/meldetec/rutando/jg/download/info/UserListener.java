package com.meldetec.rutando.jg.download.info;

/**
 * Declares no methods; User only stores and returns it.
 */
public interface UserListener {
}
