package unnamed;

/**
 * The ExpansionHandler of a SpanTableView (grid table).
 */
public class ColumnLayout extends ExpansionHandler {

    public ColumnLayout(SpanTableView table) {
        super(table);
    }
}
