/*
 * Contract for level-based resources: report level count and mask, load a level from database or
 * cursor, and retain or release levels with an observer.
 */
package com.meldetec.rutando.jg.resource2;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;

public interface Retainable
{
    int getLevelCount();

    void loadInto(JGDatabase db, int level);
    void loadInto(CursorReader reader, int level);

    int getLevelMask();

    void retainWith(int level, ResourceListener observer);

    void releaseWith(int level, ResourceListener observer);
}
