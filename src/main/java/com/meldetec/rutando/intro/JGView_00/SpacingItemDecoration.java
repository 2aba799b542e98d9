package com.meldetec.rutando.intro.JGView_00;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds vertical spacing above every item except position 0. It also adds horizontal spacing before
 * items that are not the first of their row, counted from firstIndex.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
  private final int topSpacing;
  private final int leftSpacing;
  private final int firstIndex;
  private final int spanCount;

  /**
   * @param hSpacing  Separación horizontal
   * @param vSpacing  Separación vertical
   * @param firstItem Número de elemento en que debe comenzar el espaciado
   *                  horizontal
   * @param spanCount Número de columnas
   */
  public SpacingItemDecoration(int hSpacing, int vSpacing, int firstItem, int spanCount) {
    topSpacing = vSpacing;
    leftSpacing = hSpacing;
    firstIndex = firstItem;
    // spanCount must not be 0, or the modulo in getItemOffsets throws ArithmeticException.
    this.spanCount = spanCount;
  }

  /**
   * Se llamará para obtener los márgenes de un elemento de la lista
   */
  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                             RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    int position = parent.getChildAdapterPosition(view);
    // Position 0 keeps the offsets set by super and gets no spacing.
    if (position == 0) {
      return;
    }
    outRect.top = topSpacing;
    // With firstIndex 1 and spanCount 2, positions 1, 3 and 5 start a row and get no left spacing.
    // Positions 2 and 4 get leftSpacing.
    if (position >= firstIndex && (position - firstIndex) % spanCount != 0)
      outRect.left = leftSpacing;
  }
}
