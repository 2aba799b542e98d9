/*
 * Inflates the project menu layout and passes it, with the host's navigation item, to
 * GuideFragmentBase.initWithItem for all setup.
 */
package com.meldetec.rutando.jg.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.intro.JGMainActivity.NavigationItem;
import com.meldetec.rutando.visita_siguenza.R;

public class ProjectGuideFragment extends GuideFragmentBase {

  public static ProjectGuideFragment newInstance() {
    ProjectGuideFragment fragment = new ProjectGuideFragment();
    return fragment;
  }

  @Override
  protected String getCategoryKey() {
    return "ProjectFragment";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_jgview_02_menu, container, false);
    NavigationItem item = getNavigationItem();
    // A null item returns the view unconfigured, because initWithItem skips all setup then.
    return initWithItem(view, item);
  }

}
