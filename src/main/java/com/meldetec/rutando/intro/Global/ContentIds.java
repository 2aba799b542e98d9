/*
 * Supplies program, package and guide ids that JGUrl uses when a link names none.
 */
package com.meldetec.rutando.intro.Global;

public interface ContentIds {

    int getProgramId();

    int getPackageId();

    int getGuideId();

}
