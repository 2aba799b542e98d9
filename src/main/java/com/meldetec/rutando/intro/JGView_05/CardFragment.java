/*
 * Abstract card fragment that inflates the second card layout and binds it to the current
 * navigation item. It reports "Card2Fragment" as its category key.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.SKView_05.GuideTagProvider;

public abstract class CardFragment extends CardFragment2 {

    public static CardFragment newInstance() {
        // The factory returns a GuideTagProvider, so callers get that concrete subclass typed as
        // CardFragment.
        return new GuideTagProvider();
    }
	
    @Override
    protected String getCategoryKey() {
        return "Card2Fragment";
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment system adds the returned view to
        // the container itself.
        View v = inflater.inflate(R.layout.fragment_jgview_05_card_2, container, false);
        bindCard(v, getNavigationItem());
        return v;
	}

}
