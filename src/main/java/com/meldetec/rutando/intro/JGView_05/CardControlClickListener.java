/*
 * Dispatches card control buttons by their Integer tag: 0 refreshes the card, 1 requests
 * directions, 2 opens the link and 3 applies a font size. Any other tag does nothing.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.view.View;

import com.meldetec.rutando.visita_siguenza.R;

class CardControlClickListener implements View.OnClickListener {
    final CardFragment2 fragment;

    CardControlClickListener(CardFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View sender) {
        if (sender==null) return;
        // Every view using this listener needs an Integer tag; a null tag fails on unboxing.
        switch ((Integer)sender.getTag()) {
            case 0:
                fragment.refreshCardView();
                break;

            case 1:
                fragment.requestDirections();
                break;

            case 2:
                fragment.openLink();
                break;

            case 3:
                // Font-size buttons carry a second Integer tag, keyed by R.id.fontSizePercentage,
                // that holds the percentage to apply.
                fragment.setFontSize(((Integer)sender.getTag(R.id.fontSizePercentage)).intValue());
                break;

        }
    }
}
