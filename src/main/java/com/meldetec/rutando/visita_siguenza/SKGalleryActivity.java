/*
 * Gallery screen for this app, taking all behavior from GalleryActivity unchanged.
 */
package com.meldetec.rutando.visita_siguenza;

import com.meldetec.rutando.intro.GalleryActivity;

public class SKGalleryActivity extends GalleryActivity {
}
