package com.obnonor.client.bridges;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * A bridge of a table cell, which has no component of its own: its place is
 * asked from the table.
 */
public interface CellHandler
{
    public Point getLocationOnScreen();

    public Rectangle getCellBounds();
}
