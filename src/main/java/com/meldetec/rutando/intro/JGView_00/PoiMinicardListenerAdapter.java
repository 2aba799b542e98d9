/*
 * Empty abstract base for classes implementing PoiMinicardListener.
 */
package com.meldetec.rutando.intro.JGView_00;

public abstract class PoiMinicardListenerAdapter implements PoiMinicardListener {
}
