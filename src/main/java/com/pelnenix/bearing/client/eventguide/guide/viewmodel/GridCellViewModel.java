package com.pelnenix.bearing.client.eventguide.guide.viewmodel;

/**
 * A cell of a guide card grid (GridContent), spanning as many columns and rows as it says.
 */
public abstract class GridCellViewModel {
    /**
     * A cell spans one column and one row unless a subclass overrides this.
     */
    public int getColumnSpan() { return 1; }

    public int getRowSpan() { return 1; }
}
