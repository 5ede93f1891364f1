/*
 * Parses a XAL page into a session's UI document and checks the bridge and component class of each
 * tagged element. It also checks where components land in the Swing tree, that later attribute
 * changes reach them, and how an unknown tag and a bad value are handled. Errors are read from
 * NxmlPageTest.Errors.seen, and each test gets a new Page in open that close disposes of.
 */
package com.obnonor.client.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.tags.NxmlPageTest.Errors;
import com.obnonor.client.tags.NxmlPageTest.Page;

import java.awt.Component;
import java.awt.Rectangle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.InternalWindow;
import unnamed.RichLabel;

/**
 * A XAL page (namespace http://openxal.org/ui) parsed into the session's UI document:
 * every tag gets its XAL bridge and component in the panel's tree.
 */
public class XalPageTest
{
    private Page page;

    @Before
    public void open() throws Exception
    {
        page = new Page();
    }

    @After
    public void close() throws Exception
    {
        page.close();
    }

    @Test
    public void everyXalTagCreatesItsBridgeAndComponent() throws Exception
    {
        page.parse(NxmlPageTest.resource("xal-page.xml"));
        // Each entry reads id, bridge class, component class; col1 gets a LayoutNode and c11 an
        // ElementImpl, so those peers are not Swing widgets. The second argument names mpop, mi,
        // cmi and cl, the menu and combo parts whose parents are checked separately below.
        page.assertTags(""
            + "win WindowBridge InternalWindow, root BorderPaneBridge ClientComponent, menu MenuBridge PopupButton, mpop PopupMenuBridge MenuPanel, "
            + "mi MenuItemBridge PopupButton, cmi ToggleButtonBridge RadioButton, tabs TabbedPaneBridge TabbedPane, tab1 TabBridge TabCard, "
            + "free FreePaneBridge ClientComponent, lab LabelBridge RichLabel, tv LabelBridge RichLabel, tf TextFieldBridge TextFieldComponent, "
            + "pf TextFieldBridge TextFieldComponent, ta TextFieldBridge TextFieldComponent, btn ButtonBridge ActionComponent, lnk ButtonBridge ActionComponent, "
            + "cb ToggleButtonBridge RadioButton, rb ToggleButtonBridge RadioButton, combo ComboboxBridge ComboBox, cl ListboxBridge TreeTable2, "
            + "ci1 ListItemBridge TreeNode, lb ListboxBridge TreeTable2, df DateFieldBridge DateField, sl HorizontalSliderBridge ScrollBar, "
            + "hsb HorizontalScrollbarBridge ScrollBar, vsb VerticalScrollbarBridge ScrollBar, hsep SeparatorBridge Separator, vsep SeparatorBridge Separator, "
            + "grid GridPaneBridge ClientComponent, hfp HorizontalFlowPaneBridge ClientComponent, vfp VerticalFlowPaneBridge ClientComponent, hbp HorizontalBoxPaneBridge ClientComponent, "
            + "vbp VerticalBoxPaneBridge ClientComponent, card CardPaneBridge ClientComponent, cd1 LabelBridge RichLabel, plain PanelBridge ClientComponent, "
            + "split HorizontalSplitPaneBridge SplitPane, ll LabelBridge RichLabel, rl LabelBridge RichLabel, sp ScrollPaneBridge ScrollPane, "
            + "inner LabelBridge RichLabel, tbl TableBridge TreeTable2, col1 ColumnBridge LayoutNode, r1 RowBridge TreeNode, "
            + "c11 CellBridge ElementImpl, tree TableBridge TreeTable2, tr2 RowBridge TreeNode, tt TableBridge TreeTable2, "
            + "gt GridTableBridge SpanTableView, desk DesktopPaneBridge DesktopPaneComponent, iw WindowBridge InternalWindow, wl LabelBridge RichLabel, "
            + "dlg DialogBridge ModalDialog, dlgb ButtonBridge ActionComponent", " mpop mi cmi cl ");
        // Checked after assertTags, so a mismatch in the tag list is reported before any build
        // error.
        assertEquals("no exception while the page was built", "[]", Errors.seen.toString());
        // the list of a combo box is in the combo's drop-down, the items of a menu in its popup
        assertEquals("ComponentOwner", ((Component) page.peer("cl")).getParent().getClass().getSimpleName());
        assertSame(page.peer("mpop"), ((Component) page.peer("mi")).getParent());

        // the window at its bounds, the children of a split pane in the split pane,
        // a card pane showing its first card, free-pane children at x/y
        assertEquals(new Rectangle(0, 0, 780, 560), ((Component) page.peer("win")).getBounds());
        assertEquals("XAL", ((InternalWindow) page.peer("win")).getTitle());
        assertSame(page.peer("split"), ((Component) page.peer("ll")).getParent());
        assertSame(page.peer("split"), ((Component) page.peer("rl")).getParent());
        assertTrue(((Component) page.peer("cd1")).isVisible());
        // cd2 is the card pane's second card; only the first card is visible.
        assertFalse(((Component) page.peer("cd2")).isVisible());
        assertEquals(new Rectangle(5, 30, 100, 22), ((Component) page.peer("tf")).getBounds());

        // later attribute changes reach the components (XAL: disabled, not enabled)
        page.setAttribute("lab", "text", "changed");
        // XAL states enablement inversely, so disabled='true' must make isEnabled false.
        page.setAttribute("btn", "disabled", "true");
        assertEquals("changed", ((RichLabel) page.peer("lab")).getText());
        assertFalse(((Component) page.peer("btn")).isEnabled());
    }

    @Test
    public void unknownXalTagAndBadValueAreReported() throws Exception
    {
        // The markup holds one unknown tag and one color with only two rgb components; label b
        // follows both to check that parsing goes on.
        page.parse("<xal xmlns='http://openxal.org/ui'><freePane><frobnicate id='unknown'/>"
            + "<label id='a' text='a' color='rgb(1,2)'/><label id='b' text='b'/></freePane></xal>");
        assertNull(page.bridge("unknown"));
        // A parent on b's component shows that neither problem stopped later siblings from being
        // built.
        assertTrue(((Component) page.peer("b")).getParent() != null);
        // Exactly one entry, and it is the conversion error, so the unknown tag gets no bridge but
        // adds nothing to Errors.seen.
        assertEquals(Errors.seen.toString(), 1, Errors.seen.size());
        assertEquals(AttributeConversionException.class, Errors.seen.elementAt(0).getClass());
        assertTrue(Errors.seen.elementAt(0).toString().contains("rgb(1,2)"));
    }
}
