package com.meldetec.rutando.visita_siguenza;

import com.meldetec.rutando.intro.JGMainActivity;

/**
 * Inherits all behavior from JGMainActivity unchanged and adds no overrides.
 */
public class SKMainActivity extends JGMainActivity {
}
