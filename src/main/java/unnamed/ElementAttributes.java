/*
 * Constant names and keyword values used when reading element attributes.
 */
package unnamed;

/**
 * Names and keyword values shared by the NXML attribute converter and the table elements.
 */
public interface ElementAttributes
{
    /**
     * The colour names accepted as attribute values.
     */
    String[] COLOR_NAMES = {
        "black", "blue", "cyan", "darkGray", "gray", "green", "lightGray", "magenta", "orange", "pink",
        "red", "white", "yellow", "activeCaptionBorder", "activeCaption", "control", "activeCaptionText",
        "inactiveCaptionBorder", "inactiveCaptionText", "controlHighlight", "infoText", "info", "menu",
        "menuText", "controlDkShadow", "desktop", "scrollbar", "textHighlightText", "textHighlight",
        "window", "windowText", "controlShadow", "inactiveCaption"
    };
    /**
     * The cursor names accepted as attribute values.
     */
    String[] CURSOR_NAMES = {
        "hand", "crosshair", "e-resize", "w-resize", "s-resize", "n-resize", "ne-resize", "nw-resize",
        "se-resize", "sw-resize", "text", "move", "default", "wait"
    };
    String DRAG_MODE_BACKGROUND = "background";
    String FALSE_VALUE = "false";
    String NAME = "name";
    /**
     * The keyword "none" is used as the null value; "true" and "false" are the boolean keywords.
     */
    String NULL_VALUE = "none";
    String ORDER = "sortOrder";
    String SELECTION_MODE = "sort";
    String TRUE_VALUE = "true";
    String VISIBLE = "visible";
}
