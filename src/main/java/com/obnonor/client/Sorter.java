/*
 * Sorts two-column rows in place by the key in column 0. It can use a stable insertion sort or a
 * recursive quicksort, which may reorder rows with equal keys. Both go through one comparison that
 * handles nulls, same-class Comparable keys and mixed keys.
 */
package com.obnonor.client;

/**
 * Sorts rows of the form <code>{key, value}</code> by their key (column 0).
 * Keys are compared as Comparable when they are of one class, else by their
 * text; null keys come first.
 */
public class Sorter
{
    private Sorter()
    {
    }

    public static void insertionSort(Object[][] rows)
    {
        insertionSort(rows, true);
    }

    /**
     * Stable sort; ascending or descending by key.
     */
    public static void insertionSort(Object[][] rows, boolean ascending)
    {
        for (int i = 1; i < rows.length; i++)
        {
            Object[] row = rows[i];
            int j = i - 1;
            // The strict > 0 keeps a row behind earlier rows with an equal key, which makes this
            // sort stable.
            while (j >= 0 && compare(rows[j][0], row[0], ascending) > 0)
            {
                rows[j + 1] = rows[j];
                j--;
            }
            rows[j + 1] = row;
        }
    }

    public static void quickSort(Object[][] rows, boolean ascending)
    {
        quickSort(rows, 0, rows.length - 1, ascending);
    }

    private static void quickSort(Object[][] rows, int low, int high, boolean ascending)
    {
        // Ranges of zero or one row end the recursion; an empty array arrives as low 0, high -1.
        if (low >= high)
            return;
        // The unsigned shift halves the sum correctly even if low + high overflows int.
        Object pivot = rows[(low + high) >>> 1][0];
        int i = low;
        int j = high;
        while (i <= j)
        {
            while (compare(rows[i][0], pivot, ascending) < 0)
                i++;
            while (compare(rows[j][0], pivot, ascending) > 0)
                j--;
            if (i <= j)
            {
                Object[] tmp = rows[i];
                rows[i] = rows[j];
                rows[j] = tmp;
                i++;
                j--;
            }
        }
        quickSort(rows, low, j, ascending);
        quickSort(rows, i, high, ascending);
    }

    private static int compare(Object a, Object b, boolean ascending)
    {
        int result;
        // Both null gives 0 and a null a gives -1, so nulls lead when ascending; negating for
        // descending puts them last. Integer 10 against String "9" compares the text "10" with
        // "9", so 10 sorts first.
        if (a == null || b == null)
            result = (a == null ? 0 : 1) - (b == null ? 0 : 1);
        else if (a instanceof Comparable && a.getClass() == b.getClass())
            result = ((Comparable) a).compareTo(b);
        else
            result = a.toString().compareTo(b.toString());
        return ascending ? result : -result;
    }
}
