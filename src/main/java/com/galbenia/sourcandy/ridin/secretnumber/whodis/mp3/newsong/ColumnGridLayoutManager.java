package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * The span count is chosen when the manager is attached to a RecyclerView. On tablets it is
 * widened so each column is close to the preferred width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Referencia al RecyclerView de la lista a utilizar para que el layoutManager pueda
     * calcular el número óptimo de columnas en tiempo de ejecución
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(
            null);
    /**
     * Número de columnas establecido actualmente en el layout
     */
    protected int spanCount;
    /**
     * The count asked for in the constructor, which every recompute starts from.
     */
    protected final int defaultSpanCount;

    /**
     * This is a one-shot listener used when the RecyclerView had no width yet. It recomputes from
     * the default span count.
     */
    protected final class ColumnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnGlobalLayoutListener(RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 on; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
                        this
                );
            }
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));

        }
    }

    public ColumnGridLayoutManager(Context context, int columns){
        super(context, columns);
        defaultSpanCount = columns;
    }

    /**
     * Calcula el número de columnas óptimo probando hasta 9 columnas adicionales y quedándose
     * con aquel cuyo ancho de columna está más cerca del preferido. Si el RecyclerView aún no
     * tiene ancho, se recalcula cuando termine el layout.
     *
     * @param columns  número de columnas por defecto, devuelto si no se pudo calcular valor
     * @return número de columnas óptimo o calculado
     */
    protected final int computeSpanCount(int columns){
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null){
            return columns;
        }
        else {
            // When the width is still 0, a new one-shot listener is added and the current count is
            // kept for now.
            if (recyclerView.getWidth() == 0){
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGlobalLayoutListener(recyclerView));
                return columns;
            }
            else {
                final Context context = recyclerView.getContext();
                final boolean tablet = ScreenUtils.isTablet(context);
                if (tablet) {
                    final int listWidth = recyclerView.getWidth();
                    // columns must be positive, since it is used as a divisor here and below.
                    final int preferredColWidth = ScreenUtils.getPreferredWidth(context) / columns;
                    final int maxOverSpanCols=  9;
                    int bestSpanCount = columns;
                    int bestColWidthDiff = Integer.MAX_VALUE;
                    int previousColWidthDiff = Integer.MAX_VALUE;
                    // This tries columns to columns+8. Ties keep the smaller count. The loop stops
                    // once the difference grows. Example: width 1200, preferred column 500,
                    // columns 2: 2 gives diff 100, 3 gives diff 100, 4 gives diff 200, so 2 is
                    // returned.
                    for (int overSpanCols = 0;
                         overSpanCols < maxOverSpanCols;
                         overSpanCols++) {

                        int spanCount = columns + overSpanCols;
                        int colWidth = listWidth / spanCount;
                        int colWidthDiff = Math.abs(colWidth -
                                preferredColWidth);
                        if (colWidthDiff < bestColWidthDiff)
                        {
                            bestColWidthDiff = colWidthDiff;
                            bestSpanCount = spanCount;
                        } else if (colWidthDiff > previousColWidthDiff) {
                            return bestSpanCount;
                        }
                        previousColWidthDiff = colWidthDiff;
                    }
                    return bestSpanCount;
                } else {
                    // On phones the requested count is used unchanged.
                    return columns;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be set before computeSpanCount, which returns the default while it is
        // empty.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        int idealSpanCount = computeSpanCount(defaultSpanCount);
        setSpanCount(idealSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detach, computeSpanCount returns its argument unchanged until the next attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // This keeps the field equal to the count given to the superclass.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
