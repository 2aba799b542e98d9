package com.meldetec.rutando.intro.Global;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base view holder whose subclasses can release the resources they hold in {@code recycle()}.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * itemView goes straight to RecyclerView.ViewHolder, which rejects null.
     */
    protected BaseViewHolder(View itemView){
        super(itemView);
    }

    /**
     * Releases the resources held by this holder. Does nothing by default.
     */
    public void recycle() {

    }
}
