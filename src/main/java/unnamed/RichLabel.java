/*
 * Shows a text label with a state-dependent image, a secondary image and a mnemonic underline, and
 * turns into an editable or scrolling text field once a ScrollPane host is set. A lazily created
 * TextEditorController holds the text and handles editing, selection and line layout. This class
 * works out sizes and positions around that controller. Sizing runs as a fixed pipeline: clampSize
 * records the text block size, measureText the label string width, layoutImagePlacement the image
 * size and layoutAll the totals and content area, which computeWidth, computeHeight and
 * paintContent then read. Focus gain queues this object as a Runnable on the client's UI update
 * queue, and mouse events reach the superclass only when no host is set.
 */
package unnamed;

import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.client.ClientContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class RichLabel
        extends ClientComponent
        implements StateListener, KeyListener, Runnable
{
    /**
     * Created on demand by getEngine or by setText with non-empty text; many methods below
     * dereference it directly and so rely on reset having created it through setEditable.
     */
    private TextEditorController engine = null;
    /**
     * The image chosen from the images slots by updateImageState; setCurrentImage relayouts the
     * text only when this reference changes.
     */
    private ImageResource currentImage = null;
    /**
     * Picks how image and text share the vertical axis: 1 overlaps them so the taller one decides
     * the height, other values stack them with a 2 pixel gap; reset sets 1.
     */
    private int horizontalAlign = 0;
    /**
     * Picks how image and text share the horizontal axis in the same way as horizontalAlign does
     * vertically; reset sets 2, which draws the text to the right of the image.
     */
    private int verticalAlign = 0;
    /**
     * Also serves as the vertical placement factor in paintContent: the free height is multiplied
     * by it and halved, so 0 keeps content at the top, 1 centres it and 2 pushes it to the bottom.
     */
    private int lineSpacing = 0;
    /**
     * Used the same way for horizontal placement; value 2 also moves the padding, secondary image
     * and label string to the left edge, and value 1 widens the left inset in insets().
     */
    private int textIndent = 0;
    protected String caption = null;
    protected String text = null;
    protected char mnemonic = 0;

    /**
     * A value of -1 on an axis means no fixed image size on that axis; resolveSize starts from
     * these values.
     */
    private Dimension fixedSize = new Dimension(-1, -1);

    /**
     * Width sizing mode for images: -1 none, 1 and 2 scale a font metric by widthScale, 3 takes
     * widthScale as a fraction of the component width.
     */
    private int widthMode2 = -1;
    private float widthScale = -1; //invalid flag
    private int heightMode2 = -1;
    private float heightScale = -1; //invalid flag

    /**
     * The content area below is recomputed by layoutAll from the insets and the current bounds, or
     * the viewport width when hosted.
     */
    private int contentWidth;
    private int contentHeight;
    private int contentX;
    private int contentY;
    /**
     * Space needed for text, paddings and image together, before insets; computeWidth and
     * computeHeight add the insets.
     */
    private int neededWidth;
    private int neededHeight;

    /**
     * Size of the engine's text block as last stored by clampSize.
     */
    private int textWidth;
    private int textHeight;
    private int labelWidth; //part of neededWidth; require stringwidth recompute
    /**
     * Image size used for layout, which can differ from the image's natural size when resolveSize
     * gives a target.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Two slots indexed by state: slot 1 is chosen when bit 8 of the state flags is set, slot 0
     * otherwise.
     */
    private ImageResource[] images;
    private ImageResource secondaryImage = null;
    private ScrollPane host = null;
    /**
     * One lazily created Vector per listener type, so listenerType must lie from 0 to 4; slot 4
     * holds command listeners.
     */
    private Vector[] listeners = new Vector[5];
    private boolean active;
    /**
     * Width hint the cached preferred size was computed for; getPreferredSizeFor reuses the cache
     * only while the hint matches.
     */
    private int cachedKey = 0;
    private String hint = null;
    public Map properties = new HashMap();
    /**
     * Set by activeFocusLost and cleared by activeFocusGained, so a queued run() that executes
     * after focus was lost does nothing.
     */
    private boolean focusLost = false;

    public RichLabel(ClientContext clientContext)
    {
        super(clientContext);
        try
        {
            setLayout(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // reset runs before the image array exists and before this object registers as a state
        // listener, so no state callback fires during it.
        reset();
        addStateListener(this);
        images = createImageArray();
    }

    public void setMnemonic(String mnemonic)
    {
        // A null or empty argument stores 0, which paintContent treats as no mnemonic; otherwise
        // the first character is upper-cased to match the upper-cased text search in paintContent.
        char ch = 0;
        if (mnemonic != null && mnemonic.length() > 0)
        {
            ch = mnemonic.toUpperCase().charAt(0);
        }
        this.mnemonic = ch;
        repaint();
    }

    public char getMnemonic()
    {
        return mnemonic;
    }

    /**
     * Returns the label to its defaults. setEditable(false) comes before setText because it goes
     * through getEngine, which creates the engine that refresh and refreshFont later dereference
     * without a null check.
     */
    protected void reset()
    {
        active = true;
        mnemonic = 0;
        imageHeight = imageWidth = 0;
        caption = null;
        text = null;
        horizontalAlign = 1;
        verticalAlign = 2;
        setEditable(false);
        setText("", false);
        currentImage = null;
        // the image array does not exist yet when called from the constructor
        if (images != null)
        {
            for (int i = 0; i < images.length; ++i)
            {
                images[i] = null;
            }
        }
    }

    /**
     * Forwards the position to the engine's setCaseMode; the engine field is used directly, so it
     * must already exist.
     */
    public void setCaretPosition(int position)
    {
        engine.setCaseMode(position);
    }

    public void clearSelection()
    {
        getEngine().resetPrimaryState();
    }

    public void replaceSelection(String content)
    {
        engine.setInputMask(content);
    }

    public void deactivate()
    {
        active = false;
    }

    public boolean hasTextEditor()
    {
        // True only when an accessible helper is present and a host is set.
        return (getAccessibleHelper() != null) && hasHost();
    }

    /**
     * Becomes true once commitEdit or deactivate has cleared the active flag.
     */
    public boolean shouldNotifyLayout()
    {
        return !active;
    }

    public boolean isActive2()
    {
        return active;
    }

    /**
     * Re-stores each image slot through setImage, which re-runs updateImageState so the current
     * image and its layout follow the new size parameters.
     */
    protected void layoutImages()
    {
        for (int i = 0; i < images.length; ++i)
        {
            setImage(images[i], i);
        }
    }

    /**
     * A fixed width replaces any scaled width mode; setWidthScale does the reverse, so only one of
     * the two governs an axis at a time.
     */
    public void setFixedWidth2(int width)
    {
        fixedSize.width = width;
        clearWidthScale();
        layoutImages();
    }

    public void setFixedHeight2(int height)
    {
        fixedSize.height = height;
        clearHeightScale();
        layoutImages();
    }

    public void setFixedSize(int width, int height)
    {
        fixedSize.width = width;
        fixedSize.height = height;
        // Images are re-laid out only if at least one dimension is positive; setting both to -1 or
        // 0 just stores the values.
        if (width > 0 || height > 0)
        {
            layoutImages();
        }
    }

    public Dimension getFixedSize()
    {
        return fixedSize;
    }

    public void clearWidthScale()
    {
        widthMode2 = -1;
        widthScale = -1;
    }

    public int getWidthMode()
    {
        return widthMode2;
    }

    public float getWidthScale()
    {
        return widthScale;
    }

    public int getHeightMode()
    {
        return heightMode2;
    }

    public float getHeightScale()
    {
        return heightScale;
    }

    public void clearHeightScale()
    {
        heightMode2 = -1;
        heightScale = -1;
    }

    /**
     * Nothing happens when both the scale and the mode are unchanged; otherwise the fixed width is
     * dropped to -1 so resolveSize uses the scale.
     */
    public void setWidthScale(float widthScale, int widthMode)
    {
        if (this.widthScale != widthScale || widthMode2 != widthMode)
        {
            fixedSize.width = -1;
            this.widthMode2 = widthMode;
            this.widthScale = widthScale;
            layoutImages();
        }
    }

    public void setHeightScale(float heightScale, int heightMode)
    {
        if (this.heightScale != heightScale || heightMode2 != heightMode)
        {
            fixedSize.height = -1;
            this.heightMode2 = heightMode;
            this.heightScale = heightScale;
            layoutImages();
        }
    }

    protected void onResize(int originalWidth, int currentWidth)
    {
        super.onResize(originalWidth, currentWidth);
        layoutImages();
    }

    /**
     * Returns the target image size: fixed values by default, replaced per axis by resolveWidth or
     * resolveHeight when a mode is set. The component size is fetched once and only if a mode
     * needs it.
     */
    protected Dimension resolveSize()
    {
        int width = fixedSize.width;
        int height = fixedSize.height;
        Dimension size = null;
        if (widthMode2 != -1)
        {
            size = getSize();
            width = resolveWidth(size.width);
        }
        if (heightMode2 != -1)
        {
            if (size == null)
            {
                size = getSize();
            }
            height = resolveHeight(size.height);
        }
        return new Dimension(width, height);
    }

    /**
     * Mode 3 scales the given width, so width 200 with scale 0.5 gives 100; modes 1 and 2 ask
     * FontMetricsHelper for a scaled ascent or descent of the current font; any other mode yields
     * -1, meaning no target.
     */
    protected int resolveWidth(int componentWidth)
    {
        int w = -1;
        switch (widthMode2)
        {
            case 1:
            {
                Font f = getFont();
                FontMetrics fm = getFontMetrics(f);
                w = FontMetricsHelper.getInstance().getAscentScaled(widthScale, f, fm);
                break;
            }
            case 2:
            {
                Font f = getFont();
                FontMetrics fm = getFontMetrics(f);
                w = FontMetricsHelper.getInstance().getDescentScaled(widthScale, f, fm);
                break;
            }
            case 3:
            {
                w = Math.round(componentWidth * widthScale);
                break;
            }
        }
        return w;
    }

    /**
     * Same rules as resolveWidth applied to the height axis with heightMode2 and heightScale.
     */
    protected int resolveHeight(int componentHeight)
    {
        int h = -1;
        switch (heightMode2)
        {
            case 1:
            {
                Font f = getFont();
                FontMetrics fm = getFontMetrics(f);
                h = FontMetricsHelper.getInstance().getAscentScaled(heightScale, f, fm);
                break;
            }
            case 2:
            {
                Font f = getFont();
                FontMetrics fm = getFontMetrics(f);
                h = FontMetricsHelper.getInstance().getDescentScaled(heightScale, f, fm);
                break;
            }
            case 3:
            {
                h = Math.round(componentHeight * heightScale);
                break;
            }
        }
        return h;
    }

    public void activeFocusLost(FocusChangeEvent focuschangeevent)
    {
        // The flag is set before the engine is told, so a focus-gain task still waiting on the
        // queue sees it and returns early.
        focusLost = true;
        if (engine != null)
        {
            engine.dispatchToHandler(false, getClient());
            if (engine.focusLost())
            {
                repaint();
            }
        }
    }

    public void activeFocusGained(FocusChangeEvent focusEvent)
    {
        // Cleared first so the run() queued below proceeds unless focus is lost again before it
        // executes.
        focusLost = false;
        if (engine != null)
        {
            engine.dispatchToHandler(true, getClient());
            // Key events are queued until run() finishes the focus hand-over on the UI update
            // queue and turns queueing off again.
            setKeyQueueing(true);
            getClient().getUiUpdateQueue().invokeLater(this);
            repaint();
        }
        super.activeFocusGained(focusEvent);
    }

    /**
     * Runs on the UI update queue after focus gain, and is queued only when the engine exists. An
     * enabled label lets the engine take focus; a disabled one asks the client controller to
     * restore focus elsewhere. Key queueing ends either way.
     */
    public void run()
    {
        if (focusLost)
        {
            return;
        }
        if (isEnabled())
        {
            engine.focusGained();
        }
        else
        {
            getClientController().restoreFocus(this);
        }
        setKeyQueueing(false);
    }

    /**
     * Computes a preferred size for the width hint value and caches it per hint. The cache is
     * reused only when the hint is unchanged, a cached size exists and the component is valid;
     * callers get a copy each time.
     */
    public Dimension getPreferredSizeFor(boolean isEditor, int value)
    {
        if ((cachedKey != value) || (super.cachedPreferredSize == null) || !isValid())
        {
            // The key stores the hint before insets are subtracted below.
            cachedKey = value;
        }
        else
        {
            return new Dimension(super.cachedPreferredSize.width, super.cachedPreferredSize.height);
        }
        Dimension size = null;
        // Editing sizing applies only to editors with a host; word-wrap sizing only to non-editors
        // whose engine has secondary mode enabled. Anything else falls back to the superclass
        // size.
        boolean supportEditing = isEditor && hasHost();
        boolean wordWrap = !isEditor && engine != null && engine.isSecondaryEnabled();
        Insets insets = getInsets();
        if (insets != null)
        {
            // The hint becomes the inner width: a hint of 300 with left and right insets of 5
            // gives 290.
            value -= insets.left + insets.right;
        }
        if (!supportEditing && !wordWrap)
        {
            super.cachedPreferredSize = super.getPreferredSize();
        }
        else
        {
            size = new Dimension(value, 0);
            if (!supportEditing)
            {
                //fixed size-restrictions only when not editing
                if (super.fixedWidth > 0)
                {
                    size.width = super.fixedWidth;
                    size.width -= insets.left + insets.right;
                }
                if (super.fixedHeight > 0)
                {
                    size.height = super.fixedHeight;
                    size.height -= insets.top + insets.bottom;
                }
            }
            // Only when no fixed height was applied does the engine measure the text at that
            // width; its width is adopted too when no fixed width exists, shrinking the box to the
            // text.
            if ((size.height == 0))
            {
                Dimension engineSize = engine.getPreferredSize(size.width);
                if (engineSize != null)
                {
                    size.height = engineSize.height;
                }
                if ((super.fixedWidth == -1) && (engineSize != null))
                {
                    size.width = engineSize.width; //adjust to exact needed size
                }
            }

            // The order matters: clampSize sets textWidth and textHeight, measureText sets
            // labelWidth, and layoutImagePlacement sets the image size, all of which layoutAll
            // reads before the final width and height are computed.
            clampSize(size);
            measureText();
            layoutImagePlacement();
            layoutAll();
            int w = computeWidth(insets);
            int h = computeHeight(insets);
            super.cachedPreferredSize = new Dimension(w, h);
        }
        return new Dimension(super.cachedPreferredSize.width, super.cachedPreferredSize.height); //return a copy
    }

    public Dimension getPreferredSize()
    {
        return super.getPreferredSize();
    }

    /**
     * Picks the width text is wrapped to: the preferred width, or if that is not positive the
     * parent's fixed width or its current bounds width, minus insets. Example: preferred 0, parent
     * bounds 400, insets 4 and 4 give 392.
     */
    protected int getAvailableWidth(Dimension preferred, Insets insets)
    {
        int availableWidth = preferred.width;
        if (availableWidth <= 0)
        {
            Component parent = getParent();
            if (parent != null)
            {
                int fixedWidth = -1;
                if (parent instanceof ClientComponent)
                {
                    fixedWidth = ((ClientComponent) parent).getFixedWidth();
                }
                if (fixedWidth >= 0)
                {
                    availableWidth = fixedWidth;
                }
                else
                {
                    availableWidth = parent.getBounds().width;
                }
            }
        }
        if (insets != null)
        {
            availableWidth -= (insets.left + insets.right);
        }
        // A large constant width is used when no positive width could be found.
        if (availableWidth <= 0) // no usable width known yet
        {
            availableWidth = 2222;
        }
        return availableWidth;
    }

    /**
     * Asks the engine for a text size and stores it via clampSize. With a host or word wrap the
     * text is sized at the available width; otherwise the engine's layout size at the preferred
     * width minus insets is used.
     */
    public void layoutContent(Dimension preferred, Insets insets)
    {
        Dimension dim = null;
        if (engine != null)
        {
            boolean supportEditing = hasHost();
            boolean wordWrap = engine.isSecondaryEnabled();

            if (supportEditing || wordWrap)
            {
                int availableWidth = getAvailableWidth(preferred, insets);
                dim = engine.getPreferredSize(availableWidth);
            }
        }
        if (dim == null)
        {
            int w = preferred.width - insets.left - insets.right;
            dim = engine.getLayoutSize(w);
        }
        clampSize(dim);
    }

    public void reshape(int newX, int newY, int newWidth, int newHeight)
    {
        // The old size is read before super.reshape changes it, so changed reflects this call or a
        // resize marked pending by setRawText or refreshFont.
        Dimension last = getSize();
        boolean changed =
                (resizePending != false) ||
                (last.width != newWidth) ||
                (last.height != newHeight);

        super.reshape(newX, newY, newWidth, newHeight);

        if (changed && (engine != null)) //only invoke when changed
        {
            Insets insets = getInsets();
            int w = newWidth - (insets.left + insets.right);
            // Lines are re-wrapped to the new inner width only when something changed, which skips
            // repeated reshapes to the same size.
            engine.layoutLines(w);
        }
    }

    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
    }

    /**
     * Configures the engine from an editor type name, which must not be null. Only "textView"
     * skips basic editing; it also sets the host's vertical scroll bar policy, so a host must be
     * set first. "textView" and "textArea" become multiline, and every other type is single-line.
     */
    public void setEditorType(String editorType)
    {
        boolean isTextView  = (editorType.equals("textView"));
        boolean multiline    = (editorType.equals("textArea") || isTextView);
        boolean passwordField = (editorType.equals("passwordField"));
        setSelectable2(true);
        engine.setTextAlign(0);
        engine.setVerticalAlign(0);
        if (isTextView)
        {
            host.setVerticalScrollBarPolicy(20);
        }
        else
        {
            engine.setEditing(true); //have basic input for text fields
        }
        if (multiline)
        {
            engine.setMultiline(true);
            engine.setSecondaryState(1);
        }
        else
        {
            engine.setMultiline(false);
            engine.setSecondaryState(0);
            if (passwordField)
            {
                // Password mode is applied through the engine's setReadOnly.
                setPassword(true);
            }
        }
    }

    protected TextEditorController getEngine()
    {
        if (engine == null)
        {
            engine = new TextEditorController(this);
        }
        return engine;
    }

    public void stateChanged(ClientComponent sourceComponent, int oldState)
    {
        updateImageState(oldState);
    }

    /**
     * Picks the image slot from bit 8 of the given flags, with the disabled fallback of
     * getImageForState; setCurrentImage ignores an unchanged result.
     */
    protected void updateImageState(int oldState)
    {
        if ((oldState & 8) > 0)
        {
            setCurrentImage(getImageForState(1));
        }
        else
        {
            setCurrentImage(getImageForState(0));
        }
    }

    /**
     * Registers this label as the host's child and makes the host focusable; the host must not be
     * null, since it is dereferenced at once.
     */
    public void setHost(ScrollPane host)
    {
        this.host = host;
        this.host.addChildComponent(this);
        this.host.setFocusable(true);
        setPrimaryIndex(-99);
    }

    /**
     * A hosted label uses the host's converter instead of its own.
     */
    public AttributeValueConverter getAttributeConverter()
    {
        if (host != null)
        {
            return host.getAttributeConverter();
        }
        return super.getAttributeConverter();
    }

    public void setPrimaryState(int primaryState)
    {
        getEngine().setPrimaryState(primaryState);
        refresh();
    }

    public void setSecondaryState(int secondaryState)
    {
        getEngine().setSecondaryState(secondaryState);
        refresh();
    }

    /**
     * Re-sends the stored text indent and line spacing to the engine; setLineSpacing ends in
     * refreshFont, which either commits the edit or marks a resize as pending.
     */
    public void refresh()
    {
        applyTextIndent(textIndent, false);
        setLineSpacing(lineSpacing);
    }

    public void invalidateText()
    {
        if (engine != null)
        {
            engine.relayout();
        }
        notifyLayoutChanged();
        repaint();
    }

    /**
     * Asks the parent to lay out again when the size computed from the last layout differs from
     * the current size on an axis that is not fixed. This runs when the engine is not focused or a
     * host is set, and the label repaints in any case.
     */
    public void checkSizeChange()
    {
        if (!engine.focused || hasHost())
        {
            Insets insets = getInsets();
            if ((!hasFixedWidth() && computeWidth(insets) != getWidth())
                || (!hasFixedHeight() && computeHeight(insets) != getHeight()))
            {
                notifyLayoutInvalid();
            }
        }
        repaint();
    }

    /**
     * While focus is locked the engine neither edits nor stays forced active; unlocking turns both
     * back on.
     */
    public void setFocusLocked(boolean focusLocked)
    {
        super.setFocusLocked(focusLocked);
        if (engine != null)
        {
            engine.setEditing(!focusLocked);
            engine.setForcedActive(!focusLocked);
        }
    }

    public void setFocusBlocked(boolean focusBlocked)
    {
        super.setFocusBlocked(focusBlocked);
        if (engine != null)
        {
            engine.setEditing(!focusBlocked);
            engine.setForcedActive(!focusBlocked);
        }
    }

    /**
     * Turning editing on makes the label focusable, but turning it off leaves focusability as it
     * was.
     */
    public void setEditable(boolean editable)
    {
        getEngine().setEditing(editable);
        if (editable)
        {
            setFocusable(true);
        }
    }

    /**
     * The text is relayouted only when the engine's setForcedActive returns true; enabling also
     * makes the label focusable.
     */
    public void setSelectable2(boolean selectable2)
    {
        if (getEngine().setForcedActive(selectable2))
        {
            invalidateText();
        }
        if (selectable2)
        {
            setFocusable(true);
        }
    }

    public void setPassword(boolean passwordd)
    {
        getEngine().setReadOnly(passwordd);
    }

    /**
     * resizePending makes the next reshape re-wrap the lines even if the size stays the same.
     */
    public void setRawText(String rawText)
    {
        getEngine().setText(rawText, false);
        resizePending = true;
        getEngine().updateFocus(isEnabled());
    }

    public void setHorizontalAlign(int horizontalAlign)
    {
        this.horizontalAlign = horizontalAlign;
        invalidateText();
    }

    public void setVerticalAlign(int verticalAlign)
    {
        this.verticalAlign = verticalAlign;
        invalidateText();
    }

    /**
     * The value goes to the engine's setVerticalAlign and is also kept as the vertical placement
     * factor used in paintContent.
     */
    public void setLineSpacing(int lineSpacing)
    {
        this.lineSpacing = lineSpacing;
        if (engine != null)
        {
            engine.setVerticalAlign(lineSpacing);
        }
        refreshFont(false);
    }

    public int getLineSpacing()
    {
        return this.lineSpacing;
    }

    public int getTextIndent()
    {
        return this.textIndent;
    }

    public int getHorizontalAlign()
    {
        return this.horizontalAlign;
    }

    public int getVerticalAlign()
    {
        return this.verticalAlign;
    }

    /**
     * Reports the engine's forced-active flag, which setSelectable2 and the focus lock and block
     * setters change.
     */
    public boolean isMultiLine()
    {
        return getEngine().isForcedActive();
    }

    public boolean isWordWrap()
    {
        return getEngine().isSecondaryEnabled();
    }

    public boolean isReadOnlyMode()
    {
        return getEngine().isPrimaryEnabled();
    }

    public String getSelectedText()
    {
        return getEngine().getSelectedText();
    }

    public String getCaption()
    {
        return getEngine().getStyleName();
    }

    public void setWrapMode(int wrapMode)
    {
        getEngine().setWrapMode(wrapMode);
        refresh();
    }

    public void setFontSize(int fontStyle)
    {
        getEngine().setSelectionMode(fontStyle);
    }

    public void setFontStyle(int fontStyle)
    {
        getEngine().setInitialSelect(fontStyle);
    }

    public void setBorderWidth(int NBorderWidth)
    {
        getEngine().setInsertMode(NBorderWidth);
    }

    public void setBold(boolean bold)
    {
        getEngine().setModeToggleable(bold);
    }

    public void setItalic(int textAlign)
    {
        getEngine().setSelectMode(textAlign);
    }

    /**
     * With text indent 1 and a secondary image, the left inset grows by the image width plus a 10
     * pixel gap, so the text starts past that image.
     */
    public Insets insets()
    {
        Insets insets = super.insets();
        if ((textIndent == 1) && (secondaryImage != null))
        {
            insets.left += (secondaryImage.getWidth(this) + 10);
        }
        return insets;
    }

    public void setTextIndent(int textIndenthAlign)
    {
        applyTextIndent(textIndenthAlign, true);
    }

    /**
     * Stores the indent and forwards it to the engine's setTextAlign; refresh passes false here so
     * its own setLineSpacing call does the single refreshFont.
     */
    protected void applyTextIndent(int textIndenthAlign, boolean reposition)
    {
        this.textIndent = textIndenthAlign;
        if (engine != null)
        {
            engine.setTextAlign(textIndenthAlign);
        }
        if (reposition)
        {
            refreshFont(false);
        }
    }

    /**
     * An engine is created only for non-empty text, so clearing the text of a label without an
     * engine creates none. The accessible property receives "" in place of null, and refresh runs
     * in every case.
     */
    public void setText(String text, boolean refresh)
    {
        if ((engine == null) && (text != null) && (text.length() > 0))
        {
            engine = new TextEditorController(this);
        }
        if (engine != null)
        {
            engine.setText(text, false);
            if (accessibleHelper != null)
            {
                if (text == null)
                {
                    text = "";
                }
                accessibleHelper.setAccessibleProperty("NRichLabel.text", text);
            }

        }
        refresh();
    }

    public void setTextAndRefresh(String text)
    {
        setText(text, true);
    }

    public void setTextSilently(String text)
    {
        setText(text, false);
    }

    public void setHint(String hint)
    {
        this.hint = hint;
    }

    public String getHint()
    {
        return hint;
    }

    /**
     * Returns "" when no engine exists, as does getDisplayText.
     */
    public String getText()
    {
        if (engine == null)
        {
            return "";
        }
        return engine.getText();
    }

    public String getDisplayText()
    {
        if (engine == null)
        {
            return "";
        }
        return engine.getRawText();
    }

    /**
     * During addingNotify, while the label is still active, the engine reparses and lays out at
     * once; commitEdit clears active, so later calls take the other branch, which marks a resize
     * as pending and updates the engine's focus state.
     */
    protected void refreshFont(boolean lateCreate)
    {
        super.refreshFont(lateCreate);
        if (addingNotify && isActive2())
        {
            commitEdit();
        }
        else
        {
            resizePending = true;
            engine.updateFocus(isEnabled());
        }
    }

    public void setCaretAt(int caretAt, boolean select)
    {
        getEngine().setAnchorAt(caretAt, select);
    }

    public void setLineLimit(int selectIndex)
    {
        getEngine().setCaretAt(selectIndex);
    }

    public void setSelectionRange(int selectionStart, boolean resetSelection)
    {
        getEngine().setSelectionIndex(selectionStart, resetSelection);
    }

    public void setMaxCharacters(int maxCharacters)
    {
        getEngine().setCaretIndex(maxCharacters);
    }

    public boolean isTruncated()
    {
        return getEngine().isEditing();
    }

    public int getCaretPosition()
    {
        return getEngine().getPendingStart();
    }

    public int getSelectionStart()
    {
        return getEngine().getPendingEnd();
    }

    public int getSelectionEnd()
    {
        return getEngine().getPendingStartIndex();
    }

    public int getScrollOffset()
    {
        return getEngine().getPendingEndIndex();
    }

    public boolean hasSelection2()
    {
        return getEngine().isMultiline();
    }

    public boolean hasFocusMark()
    {
        return getEngine().isReadOnly();
    }

    public int findIndexAt(int x, int y)
    {
        return getEngine().getIndexAtPoint(x, y);
    }

    public Rectangle getCharBounds(int charAt)
    {
        return getEngine().getCharBounds(charAt);
    }

    public ComponentStyle getLine(int lineJump)
    {
        return getEngine().getCharAttributes(lineJump);
    }

    public void setMaxLength(int maxLength)
    {
        getEngine().setMaxLength(maxLength);
    }

    public int getMaxLength()
    {
        return getEngine().getMaxLength();
    }

    public void replaceSelectionText(String insert)
    {
        getEngine().replaceSelectionText(insert);
    }

    public void applyStyleToSelection(String styleName)
    {
        getEngine().applyStyleToSelection(styleName);
    }

    public void setForeground2(Color textColor)
    {
        getEngine().setHighlightColor(textColor);
    }

    public void setBackground2(Color backgroundColor)
    {
        getEngine().setTextColor(backgroundColor);
    }

    public Color getForeground2()
    {
        return getEngine().getHighlightColor();
    }

    public Color getBackground2()
    {
        return getEngine().getTextColor();
    }

    /**
     * state indexes the two image slots, so only 0 and 1 are valid; the current image is re-chosen
     * from the component's present state flags.
     */
    public ImageResource setImage(ImageResource image, int state)
    {
        images[state] = image;
        updateImageState(getStateFlags());
        return image;
    }

    ImageResource[] createImageArray()
    {
        return new ImageResource[2];
    }

    /**
     * Returns early for the same reference so an unchanged image triggers no layout notification.
     */
    public void setSecondaryImage(ImageResource secondaryImage)
    {
        if (this.secondaryImage == secondaryImage)
        {
            return;
        }
        this.secondaryImage = secondaryImage;
        notifyLayoutChanged();
    }

    public ImageResource getSecondaryImage()
    {
        return secondaryImage;
    }

    public ImageResource getImage()
    {
        return currentImage;
    }

    protected final void setCurrentImage(ImageResource currentImage)
    {
        if (this.currentImage == currentImage)
        {
            return;
        }
        this.currentImage = currentImage;
        invalidateText();
    }

    protected final ImageResource getImageAt(int imageIndex)
    {
        return images[imageIndex];
    }

    /**
     * An empty slot on a disabled label falls back to slot 1, then to a disabled rendering of slot
     * 0, and finally to null; an enabled label gets the slot's content unchanged, null included.
     */
    public ImageResource getImageForState(int state)
    {
        ImageResource img = getImageAt(state);
        if (img == null && !isEnabled())
        {
            img = images[1];
            if (img != null)
            {
                return img;
            }
            else
            {
                img = images[0];
                if (img == null)
                {
                    return null;
                }
                return img.createDisabledImage();
            }
        }
        return img;
    }

    /**
     * Overflow follows the engine's secondary mode; paintContent then widens or narrows the
     * painted text width to fill the content area.
     */
    protected boolean hasOverflow()
    {
        return ( engine != null) && engine.isSecondaryEnabled();
    }

    /**
     * Returns false here, so the vertical filler step in paintContent runs only in a subclass that
     * overrides this.
     */
    protected boolean allowsVerticalScroll()
    {
        return false;
    }

    /**
     * Sets imageWidth and imageHeight for the current image: zero without one, its natural size
     * when resolveSize gives no positive target, otherwise a size from computeSizeKeepAspect.
     */
    private void layoutImagePlacement()
    {
        ImageResource image = getImage();
        int prevWidth = imageWidth;
        int prevHeight = imageHeight;
        if (image == null)
        {
            imageHeight = 0;
            imageWidth = 0;
        }
        else
        {
            Dimension size = resolveSize();
            if ((size.width <= 0) && (size.height <= 0))
            {
                imageWidth = image.getWidth(this);
                // A negative reported size is stored as 0 so it adds no space.
                if (imageWidth < 0)
                {
                    imageWidth = 0;
                }
                imageHeight = image.getHeight(this);
                if (imageHeight < 0)
                {
                    imageHeight = 0;
                }
            }
            else
            {
                int w = image.getWidth(this);
                int h = image.getHeight(this);
                // If the image reports no positive size yet, the previous layout size is kept.
                if ((h > 0) && (w > 0))
                {
                    Dimension dim = computeSizeKeepAspect(w, h, size.width, size.height);
                    imageWidth = dim.width;
                    imageHeight = dim.height;
                }
            }
        }
        // A change in image size invalidates the engine's text layout and the parent's layout, and
        // triggers a repaint.
        if ((prevWidth != imageWidth) || (prevHeight != imageHeight))
        {
            engine.relayout();
            notifyLayoutChanged();
            repaint();
        }
    }

    /**
     * Stores the given size as textWidth and textHeight, modifying the passed Dimension in place.
     * A hosted label raises the size to at least 10 wide and 30 high, so 5 by 12 becomes 10 by 30.
     */
    private void clampSize(Dimension size)
    {
        if (hasHost())
        {
            if (size.height < 30)
            {
                size.height = 30;
            }
            if (size.width < 10)
            {
                size.width = 10;
            }
        }
        if (textWidth != size.width)
        {
            textWidth = size.width;
        }
        if (textHeight != size.height)
        {
            textHeight = size.height;
        }
    }

    /**
     * Horizontal space reserved beside the text: the label string width plus 10 when that width is
     * positive, plus the secondary image width plus 10. Example: label 50, secondary image 16
     * gives 60 + 26 = 86.
     */
    private int getImagePadding()
    {
        int padding = 0;
        if (labelWidth > 0)
        {
            padding = labelWidth + 10;
        }
        if (secondaryImage != null)
        {
            padding += (secondaryImage.getWidth(this) + 10);
        }
        return padding;
    }

    /**
     * Image width plus the 2 pixel gap used between image and text, or 0 without an image.
     */
    public int getIconSpace()
    {
        return (imageWidth > 0) ? (imageWidth + 2) : 0;
    }

    /**
     * Needs an existing engine; clearing active makes refreshFont take its resize path from then
     * on.
     */
    public void commitEdit()
    {
        engine.reparseAndLayout();
        active = false;
    }

    /**
     * Looks at the two images only; text does not count as content here.
     */
    public boolean hasNoContent()
    {
        boolean noContent = true;
        if (getImage() != null || secondaryImage != null)
        {
            noContent = false;
        }
        return noContent;
    }

    /**
     * Measures the text field with the engine's font metrics; a changed width invalidates the
     * layout. If the metrics are null the old width is kept, and a null text gives width 0.
     */
    private void measureText()
    {
        if (text != null)
        {
            int prevWidth = labelWidth;
            FontMetrics fm = engine.getFontMetrics();
            if (fm != null)
            {
                labelWidth = fm.stringWidth(text);
            }

            if (labelWidth != prevWidth)
            {
                notifyLayoutInvalid();
            }
        }
        else
        {
            labelWidth = 0;
        }
    }

    /**
     * Combines the text block, padding and image into neededWidth and neededHeight, then derives
     * the content area. Example: text width 120, padding 0, image width 16 with verticalAlign 2
     * gives 120 + 16 + 2 = 138, while verticalAlign 1 gives max(120, 16) = 120.
     */
    private void layoutAll()
    {
        neededWidth = textWidth + getImagePadding();
        // Overlap also applies when either part is empty, so no 2 pixel gap is added for a missing
        // text or image.
        if ((verticalAlign == 1) || (neededWidth <= 0) || (imageWidth <= 0))
        {
            if (neededWidth < imageWidth)
            {
                neededWidth = imageWidth;
            }
        }
        else
        {
            neededWidth += (imageWidth + 2);
        }
        neededHeight = textHeight;
        if ((horizontalAlign == 1) || (neededHeight <= 0) || (imageHeight <= 0))
        {
            if (neededHeight < imageHeight)
            {
                neededHeight = imageHeight;
            }
        }
        else
        {
            neededHeight += (imageHeight + 2);
        }
        Insets insets = getInsets();
        contentX = insets.left;
        contentWidth = getContentWidth() - insets.left - insets.right;
        contentY = insets.top;
        contentHeight = bounds().height - insets.top - insets.bottom;
        // A component smaller than its insets gets an empty content area rather than a negative
        // one.
        if (contentWidth < 0)
        {
            contentWidth = 0;
        }
        if (contentHeight < 0)
        {
            contentHeight = 0;
        }
    }

    /**
     * Adds the insets to the needed width. Without a fixed width or width ratio a
     * TextFieldComponent is raised to at least 100, and a hosted editing label whose host has no
     * fixed width is raised to at least 80. Example: needed 40 with insets 2 and 2 gives 44,
     * raised to 100 for a text field.
     */
    private int computeWidth(Insets insets)
    {
        int w = neededWidth + insets.left + insets.right;
        if (!hasFixedWidth() && !hasWidthRatio())
        {
            if (this instanceof TextFieldComponent && (w < 100))
            {
                w = 100;
            }
            else if (hasHost() && (!host.hasFixedWidth() || hasWidthRatio()) && getEngine().isEditing() && (w < 80))
            {
                w = 80;
            }
        }
        return w;
    }

    private int computeHeight(Insets insets)
    {
        return neededHeight + insets.top + insets.bottom;
    }

    /**
     * Runs the sizing pipeline against the given size and returns the same Dimension enlarged,
     * never shrunk, on each axis that has no fixed value or ratio.
     */
    protected Dimension adjustPreferredSize(Dimension size)
    {
        Insets insets = getInsets();
        layoutContent(size, insets);
        measureText();
        layoutImagePlacement();
        layoutAll();
        int width = computeWidth(insets);
        int height = computeHeight(insets);
        if (!hasFixedWidth() && !hasWidthRatio())
        {
            size.width = Math.max(width, size.width);
        }
        if (!hasFixedHeight() && !hasHeightRatio())
        {
            size.height = Math.max(size.height, height);
        }
        return size;
    }

    public void setFixedWidth(int fixedWidth)
    {
        super.setFixedWidth(fixedWidth);
    }

    /**
     * Text is aligned vertically within the label unless it scrolls in a host.
     */
    public boolean hasVerticalAlign()
    {
        return !hasHost();
    }

    public boolean hasHost()
    {
        return host != null;
    }

    public ScrollPane getHost()
    {
        return host;
    }

    /**
     * The component that a parent holds for the given one: the scroll host of a label
     * that has one, put at the label's place and size (handed over once: the label then
     * grows with its text), else the component itself.
     */
    public static Container getPlacedComponent(Container component)
    {
        if (!(component instanceof RichLabel) || !((RichLabel) component).hasHost())
        {
            return component;
        }
        RichLabel label = (RichLabel) component;
        label.host.setLocation(label.getLocation());
        if (label.hasFixedWidth() || label.hasFixedHeight())
        {
            label.host.setFixedWidth(label.fixedWidth);
            label.host.setFixedHeight(label.fixedHeight);
            // Clearing the label's fixed size makes the transfer happen once; a later call only
            // moves the host to the label's location.
            label.fixedWidth = label.fixedHeight = -1;
        }
        return label.host;
    }

    /**
     * The component whose place and size a parent lays out: the scroll host of a label once the
     * host is placed (a width, height, x or y set after start goes to it), else the component itself.
     */
    public static Container getSizedComponent(Container component)
    {
        return component instanceof RichLabel && ((RichLabel) component).hasHost()
                && ((RichLabel) component).host.getParent() != null ? ((RichLabel) component).host : component;
    }

    /**
     * When hosted, the visible viewport width limits the content, not the label's own bounds.
     */
    private int getContentWidth()
    {
        return host == null ? bounds().width : host.getViewport().getWidth();
    }

    private void scrollTo(int offsetY)
    {
        host.getViewport().setViewOffset(new Point(0, offsetY));
    }

    /**
     * Scrolls the host's viewport vertically. A y above the current offset scrolls up to y;
     * otherwise it scrolls down so that visibleHeight ends at the viewport's bottom edge. Example:
     * offset 50, viewport height 100, visibleHeight 220 gives offset 120. Without a host it does
     * nothing.
     */
    public void scrollToView(int y, int visibleHeight)
    {
        if (!hasHost())
        {
            return;
        }
        int lastOffsetY = host.getViewport().getViewOffset().y;
        if (y < lastOffsetY)
        {
            scrollTo(y);
        }
        else
        {
            int newOffsetY;
            if ((newOffsetY = visibleHeight - host.getViewport().getHeight()) > lastOffsetY)
            {
                scrollTo(newOffsetY);
            }
        }
    }

    public int getContentHeight()
    {
        return !hasHost() ? textHeight : host.getViewport().bounds().height;
    }

    /**
     * Recomputes the whole layout on each paint, then draws the main image, the secondary image,
     * the label string, the engine's text and the mnemonic underline in that order.
     */
    protected void paintContent(Graphics g)
    {
        clampSize(engine.getLayoutSize(0));
        measureText();
        layoutImagePlacement();

        layoutAll();
        // Nothing to draw, so painting stops before any colour or highlight is set.
        if ((neededWidth == 0) && (neededHeight == 0))
        {
            return;
        }
        FontMetrics fm = engine.getFontMetrics();
        int newTextWidth = textWidth;
        int newTextHeight = textHeight;
        // Widths without the reserved padding; their difference is the free space that textIndent
        // spreads as 0, half or all of it.
        int contentWidthZ = neededWidth - getImagePadding();
        int contentHeightZ = neededHeight;
        int innerWidth = contentWidth - getImagePadding();
        int innerX = contentX;
        if (textIndent == 2)
        {
            innerX += getImagePadding();
        }
        // labelX is where the main image is drawn and imageX where the engine paints the text, so
        // the names swap roles. Example: free width 100 with textIndent 1 moves both 50 pixels
        // right.
        int labelX = innerX + ((innerWidth - contentWidthZ) * textIndent) / 2;
        int imageX = innerX;

        if (secondaryImage != null)
        {
            imageX = innerX + ((innerWidth - contentWidthZ) * textIndent) / 2;
        }

        if (imageWidth > 0)
        {
            switch (verticalAlign)
            {
                case 0:
                {
                    // Case 0 puts the text first and the image after it plus a 2 pixel gap.
                    imageX = labelX;
                    if (newTextWidth > 0)
                    {
                        labelX += (newTextWidth + 2);
                    }
                    break;
                }
                case 1:
                {
                    imageX = labelX;
                    // Case 1 centres the narrower part over the wider one: image 40 and text 100
                    // give diff -30, so the image moves 30 right.
                    int diff = (imageWidth - newTextWidth) / 2;
                    if (diff > 0)
                    {
                        imageX += diff;
                    }
                    else
                    {
                        labelX -= diff;
                    }
                    break;
                }
                case 2:
                {
                    // Case 2 puts the image first and starts the text after the image width plus a
                    // 2 pixel gap.
                    imageX = labelX + imageWidth + 2;
                    break;
                }
            }
        }
        // innerY is the image's y and labelY the text's y; the free height is shared out by
        // lineSpacing the way textIndent does it horizontally.
        int innerY = contentY + ((contentHeight - contentHeightZ) * lineSpacing) / 2;
        int labelY = contentY;

        if (secondaryImage != null)
        {
            labelY = contentY + ((contentHeight - contentHeightZ) * lineSpacing) / 2;
        }

        if (imageHeight > 0)
        {
            switch (horizontalAlign)
            {
                case 0:
                {
                    // Case 0 puts the text on top and the image below it with a 2 pixel gap.
                    labelY = innerY;
                    if (newTextHeight > 0)
                    {
                        innerY += (newTextHeight + 2);
                    }
                    break;
                }
                case 1:
                {
                    // Case 1 centres the shorter part vertically against the taller one.
                    labelY = innerY;
                    int diff = (imageHeight - newTextHeight) / 2;
                    if (diff > 0)
                    {
                        labelY += diff;
                    }
                    else
                    {
                        innerY -= diff;
                    }
                    break;
                }
                case 2:
                {
                    // Case 2 puts the image on top and the text below it.
                    labelY = innerY + imageHeight + 2;
                    break;
                }
            }
        }
        int labelLineY = -1;
        int keyX = -1;
        int keyWidth = -1;
        if ((fm != null) && ((labelWidth > 0) || (mnemonic != 0)))
        {
            int textOffsetY = 0;
            int textOffsetX = 0;
            if (engine != null)
            {
                textOffsetY = engine.getVerticalOffset();
                textOffsetX = engine.getFirstLineOffset();
            }
            // Baseline of the first text line, shared by the label string and the mnemonic
            // underline.
            labelLineY = labelY + textOffsetY + fm.getAscent();
            if (mnemonic != 0)
            {
                String rawText = engine.getRawText();
                // Only the first occurrence of the mnemonic letter, ignoring case, gets the
                // underline; no match leaves keyWidth at -1 so no line is drawn.
                int mnemonicIndice = rawText.toUpperCase().indexOf(mnemonic);
                if (mnemonicIndice >= 0)
                {
                    // The underline starts at the text origin plus the engine's first-line offset
                    // plus the width of the text before the letter.
                    keyX = imageX + textOffsetX + fm.stringWidth(rawText.substring(0, mnemonicIndice));
                    keyWidth = fm.stringWidth(rawText.substring(mnemonicIndice, mnemonicIndice + 1));
                    if (keyWidth > 3)
                    {
                        // shorten the mnemonic underline by one pixel
                        keyWidth--;
                    }
                }
            }
        }
        ImageResource image = getImage();
        if (image != null)
        {
            Dimension size = resolveSize();
            // Scaled drawing is used only when a sizing target exists and the computed image size
            // is positive; otherwise the image is drawn at its natural size.
            if (((size.width > 0) || (size.height > 0)) &&
                (imageWidth > 0) && (imageHeight > 0))
            {
                image.drawScaled(g, labelX, innerY, imageWidth, imageHeight, this, getClient().getQuality(), getClient().getTextQuality());
            }
            else
            {
                image.draw(g, labelX, innerY, this);
            }
        }
        ImageResource secondaryImage = getSecondaryImage();
        // The secondary image and label string are placed from the right edge leftward, or from
        // the left edge rightward when textIndent is 2.
        int x = contentX;
        if (textIndent != 2)
        {
            x += contentWidth;
        }
        if (secondaryImage != null)
        {
            int w = secondaryImage.getWidth(this);
            int h = secondaryImage.getHeight(this);
            if (textIndent != 2)
            {
                x -= w;
            }
            // The secondary image is vertically centred in the content area, and a 10 pixel gap
            // separates it from the label string.
            secondaryImage.draw(g, x, contentY + ((contentHeight - h) / 2), this);
            if (textIndent != 2)
            {
                x -= 10;
            }
            else
            {
                x += w + 10;
            }
        }
        FontMetricsHelper fmhlp = FontMetricsHelper.getInstance();
        boolean highlight = false;
        if (fmhlp.supportsNativeDrawing())
        {
            highlight = isLargeText();
        }
        // Highlight drawing is switched on here and off again after the text, so it brackets the
        // label string and the engine's text.
        if (highlight)
        {
            fmhlp.paintHighlight(g, true);
        }
        if (labelWidth > 0)
        {
            if (textIndent != 2)
            {
                x -= labelWidth;
            }
            setPaintColor(g, null);
            g.drawString(text, x, labelLineY);
        }
        // With overflow on, the painted text width grows or shrinks by the gap between the content
        // width and the needed width; 300 available and 260 needed adds 40.
        if (hasOverflow())
        {
            int w = innerWidth;
            if (w > 0)
            {
                int fillerWidth = contentWidth - neededWidth;
                if (0 != fillerWidth)
                {
                    newTextWidth += fillerWidth;
                    w = fillerWidth;
                }
            }
        }
        if (allowsVerticalScroll() && (contentHeight > 0))
        {
            int h = contentHeight;
            if (h > 0)
            {
                int fillerHeight = h - neededHeight;
                if (0 != fillerHeight)
                {
                    newTextHeight += fillerHeight;
                    h = fillerHeight;
                }
            }
        }
        if (engine != null)
        {
            engine.paint(g, imageX, labelY, newTextWidth, newTextHeight);
            // The underline is drawn after the engine's text so it stays visible, one pixel below
            // the baseline.
            if (keyWidth > 1)
            {
                setPaintColor(g, null);
                g.drawLine(keyX, labelLineY + 1, keyX + keyWidth - 1, labelLineY + 1);
            }
        }
        if (highlight)
        {
            fmhlp.paintHighlight(g, false);
        }
    }

    /**
     * A null colour on a disabled label resolves to the inherited background, left ungreyed;
     * failing that it resolves to the foreground. A disabled label turns any other colour grey.
     */
    public Color getEffectiveColor(Color c)
    {
        boolean enabled = isEnabled();
        if (c == null)
        {
            if (!enabled && null != (c = getInheritedBackground()))
            {
                enabled = true;
            }
            else
            {
                c = getForeground();
            }
        }
        if (!enabled)
        {
            c = GrayscaleFilter.toGrayscale(c);
        }
        return c;
    }

    /**
     * Applies the same colour rules as getEffectiveColor directly to the Graphics.
     */
    public void setPaintColor(Graphics g, Color foreground)
    {
        boolean enabled = isEnabled();
        if (foreground == null)
        {
            if (!enabled && null != (foreground = getInheritedBackground()))
            {
                enabled = true;
            }
            else
            {
                foreground = getForeground();
            }
        }
        g.setColor(enabled ? foreground : GrayscaleFilter.toGrayscale(foreground));
    }

    /**
     * Adds a listener once per type; listenerType must be 0 to 4, as no bounds check is made here.
     */
    public void addListener(ControlCallback textListener, int listenerType)
    {
        if (listeners[listenerType] == null)
        {
            listeners[listenerType] = new Vector();
        }
        else if (listeners[listenerType].contains(textListener))
        {
            return;
        }
        (listeners[listenerType]).addElement(textListener);
    }

    public void removeListener(ControlCallback textListener, int listenerType)
    {
        // Out-of-range types and empty slots are ignored.
        if ((listenerType < 0) || (listenerType >= listeners.length))
        {
            return;
        }
        if (listeners[listenerType] == null)
        {
            return;
        }
        listeners[listenerType].removeElement(textListener);
    }

    /**
     * A slot counts as having listeners once created, even after removeAllChildren has emptied it.
     */
    public boolean hasListeners(int listenerType)
    {
        return listeners[listenerType] != null;
    }

    /**
     * Calls each listener of the type in order; type must be 0 to 4.
     */
    public void fireTextEvent(int type)
    {
        if (listeners[type] == null)
        {
            return;
        }
        for (int i = 0; i < listeners[type].size(); i++)
        {
            ((ControlCallback) listeners[type].elementAt(i)).onTextEvent(this, type);
        }
    }

    /**
     * Only an engine in editing mode is asked to update its state.
     */
    public void submitText()
    {
        if ((engine != null) && engine.isEditing())
        {
            engine.updateState(true, false);
        }
    }

    /**
     * Only the first command listener counts; fireCommand, fetchImage and fireProperties all go to
     * it alone.
     */
    private ControlCallback getCommandListener()
    {
        // slot 4 holds the command listeners
        Vector commandListeners = listeners[4];
        if ((commandListeners == null) || (commandListeners.size() == 0))
        {
            return null;
        }
        return (ControlCallback) commandListeners.elementAt(0);
    }

    public void fireCommand(String value)
    {
        ControlCallback textListener = getCommandListener();
        if (textListener == null)
        {
            return;
        }
        textListener.onCommand(value);
    }

    public ImageResource fetchImage(String loadImage)
    {
        // Without a command listener no image can be fetched and null is returned.
        ControlCallback textListener = getCommandListener();
        if (textListener == null)
        {
            return null;
        }
        return textListener.fetchImage(loadImage);
    }

    public void fireProperties(String[] properties)
    {
        ControlCallback textListener = getCommandListener();
        if (textListener != null)
        {
            textListener.onPropertyChanges(properties);
        }
    }

    /**
     * Consumed events and events under a focus-blocked or focus-locked ancestor are ignored. A
     * left press lets the engine select at the point, with control and shift passed along.
     */
    public void mousePressed(MouseEvent e)
    {
        if (e.isConsumed())
        {
            return;
        }
        if (isFocusBlockedByAncestor() || isFocusLockedByAncestor())
        {
            return;
        }
        if (isLeftClick(e))
        {
            if (engine != null)
            {
                if (engine.selectAtPoint(e.getX(), e.getY(), e.isControlDown(), e.isShiftDown()))
                {
                    repaint();
                }
            }
        }
        // A hosted label keeps mouse presses from the superclass, as do the other mouse handlers
        // below.
        if (!hasHost())
        {
            super.mousePressed(e);
        }
    }

    public void mouseMoved(MouseEvent e)
    {
        if (engine != null)
        {
            if (engine.handleMouseMove(e.getX(), e.getY()))
            {
                repaint();
            }
        }
        if (!hasHost())
        {
            super.mouseMoved(e);
        }
    }

    public void mouseDragged(MouseEvent e)
    {
        if (isLeftClick(e))
        {
            if ((engine != null) &&
                engine.handleDrag(e.getX(), e.getY()))
            {
                repaint();
            }
        }
        if (!hasHost())
        {
            super.mouseDragged(e);
        }
    }

    public void mouseClicked(MouseEvent e)
    {
        // Only double or later clicks go to the engine.
        if (e.getClickCount() >= 2
            && engine != null && engine.handleClickCount(e.getClickCount(), e.getX(), e.getY()))
        {
            repaint();
        }
        if (!hasHost())
        {
            super.mouseClicked(e);
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        if (isLeftClick(e))
        {

            if ((engine != null) &&
                engine.handleDragRelease(e.getX(), e.getY()))
            {
                repaint();
            }
        }
        if (!hasHost())
        {
            super.mouseReleased(e);
        }
    }

    public void mouseEntered(MouseEvent e)
    {
        if (!hasHost())
        {
            super.mouseEntered(e);
        }
    }

    public void mouseExited(MouseEvent e)
    {
        if (engine != null)
        {
            engine.handleMouseExit(e.getX(), e.getY());
        }
        if (!hasHost())
        {
            super.mouseExited(e);
        }
    }

    /**
     * Re-sends a key event from the engine's key handler as a new event sourced from this label.
     * The original is consumed so it goes no further, and the copy keeps its consumed state.
     */
    private void redispatchKey(KeyEvent e)
    {
        KeyEvent forwardingEvent = new KeyEvent(this, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.
                getKeyChar());
        if (e.isConsumed())
        {
            forwardingEvent.consume();
        }
        e.consume();
        processKeyEvent(forwardingEvent);
    }

    /**
     * The engine's editor acts as the key handler; its events are re-sent through redispatchKey.
     */
    ImeTextField getKeyHandler()
    {
        if (engine == null)
        {
            return null;
        }
        return engine.editor;
    }

    public void keyTyped(KeyEvent e)
    {
        if (e.isConsumed())
        {
            return;
        }
        if (isFocusBlockedByAncestor() || isFocusLockedByAncestor())
        {
            return;
        }
        // Typed keys from the key handler are re-sent with this label as source instead of being
        // handled here.
        if (e.getSource() == getKeyHandler())
        {
            redispatchKey(e);
            return;
        }
        char c = e.getKeyChar();
        // Alt combinations and newlines are not typed into the engine; this line needs an existing
        // engine.
        if (!e.isAltDown() && (c != '\n') && engine.typeChar(c))
        {
            repaint();
        }
        super.keyTyped(e);
    }

    public void keyPressed(KeyEvent e)
    {
        if (e.isConsumed())
        {
            return;
        }
        if (isFocusBlockedByAncestor() || isFocusLockedByAncestor())
        {
            return;
        }
        if (e.getSource() == getKeyHandler())
        {
            // The key handler gets the first chance; keys it does not take are re-sent through
            // this label.
            if (getKeyHandler().processKeyDown(e))
            {
                e.consume();
            }
            else
            {
                redispatchKey(e);
            }
            return;
        }
        if ((engine != null) && engine.handleKeyPress(e))
        {
            repaint();
        }
        super.keyPressed(e);
    }

    public void keyReleased(KeyEvent e)
    {
        if (e.isConsumed())
        {
            return;
        }
        if (isFocusBlockedByAncestor() || isFocusLockedByAncestor())
        {
            return;
        }
        if (e.getSource() == getKeyHandler())
        {
            if (getKeyHandler().processKeyUp(e))
            {
                e.consume();
            }
            else
            {
                redispatchKey(e);
            }
            return;
        }
        super.keyReleased(e);
    }

    public void removeAllChildren()
    {
        // Listener lists are emptied but the slots stay in place.
        for (int i = 0; i < listeners.length; i++)
        {
            if (listeners[i] != null)
            {
                listeners[i].removeAllElements();
            }
        }
        super.removeAllChildren();
    }

    /**
     * Fills in a negative target dimension from the other one using the source aspect ratio.
     * Example: source 200 by 100 with width 50 and height -1 gives height 25. Non-negative targets
     * are returned unchanged.
     */
    protected Dimension computeSizeKeepAspect(final int sourceWidth, final int sourceHeight, int width, int height)
    {
        int orgWidth = width;
        int orgHeight = height;
        if (orgHeight < 0)
        {
            height =
                    (int) Math.round(orgWidth / (((double) sourceWidth) / ((double) sourceHeight)));
        }
        if (orgWidth < 0)
        {
            width = (int) Math.round(height * (((double) sourceWidth) / ((double) sourceHeight)));
        }
        return new Dimension(width, height);
    }

    /**
     * Records the current text width under the given name; null or empty names are ignored.
     */
    public void putProperty(String name)
    {
        if ((name == null) || ("".equals(name)))
        {
            return;
        }
        properties.put(name, new Integer(textWidth));
    }

    public Map getProperties()
    {
        return properties;
    }

    public int getTextHeight()
    {
        return textHeight;
    }

}
