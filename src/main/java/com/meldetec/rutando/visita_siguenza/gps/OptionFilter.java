package com.meldetec.rutando.visita_siguenza.gps;

/**
 * Decides whether a tapped option may be chosen; a rejected option leaves the page open.
 */
public interface OptionFilter {
    boolean accept(Option option);
}
