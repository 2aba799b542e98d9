package com.meldetec.rutando.intro;

import java.io.File;
import java.io.FilenameFilter;

/** Filtro para identificar archivos temporales (.tmp). */
final class TmpFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        // The match ignores case, so names ending in .tmp or .TMP are both accepted.
        return name.toLowerCase().endsWith(".tmp");
    }
}
