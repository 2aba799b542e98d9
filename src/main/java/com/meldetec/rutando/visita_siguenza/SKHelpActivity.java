/*
 * Help screen for this app, taking all behavior from HelpActivity unchanged.
 */
package com.meldetec.rutando.visita_siguenza;

import com.meldetec.rutando.intro.HelpActivity;

public class SKHelpActivity extends HelpActivity {
}
