/*
 * Presents a fragment's navigation item as ContentIds, mapping program to guide id, package to
 * section id and guide to item id. The item is looked up once, when the object is constructed.
 */
package com.meldetec.rutando.intro.JGView_00;

import com.meldetec.rutando.intro.Global.ContentIds;
import com.meldetec.rutando.intro.JGMainActivity;

class NavigationValues implements ContentIds {

    final BaseJGFragment fragment;
    private JGMainActivity.NavigationItem item;

    NavigationValues(BaseJGFragment fragment){
        this.fragment = fragment;
        this.item = fragment.getNavigationItem();
    }

    @Override
    public int getProgramId() {
        return item.getGuideId();
    }

    @Override
    public int getPackageId() {
        return item.getSectionId();
    }

    @Override
    public int getGuideId() {
        return item.getItemId();
    }
}
