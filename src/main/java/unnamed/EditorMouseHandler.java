/*
 * Hands mouse and motion events to the session's visual editor whenever one exists, and consumes
 * them so default handling is skipped. Key events and resize refreshes go to the editor only when
 * isEditorOverlay is also true. Without an editor, the default processing runs.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.visualeditor.VisualEditor;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class EditorMouseHandler extends ClientComponent {
  public EditorMouseHandler(ClientContext client) {
    super(client);
  }

  protected void processMouseEvent(MouseEvent event) {
    VisualEditor visualEditor = getClient().getClientSession().getDisplayService().getVisualEditor();
    if (visualEditor != null) {
      visualEditor.processMouseEvent(event);
      event.consume();
    } else {
      super.processMouseEvent(event);
    }
  }

  protected void processMouseMotionEvent(MouseEvent event) {
    VisualEditor visualEditor = getClient().getClientSession().getDisplayService().getVisualEditor();
    if (visualEditor != null) {
      // Motion events go through the editor's processMouseEvent too.
      visualEditor.processMouseEvent(event);
      event.consume();
    } else {
      super.processMouseMotionEvent(event);
    }
  }

  protected void processKeyEvent(KeyEvent event) {
    VisualEditor visualEditor = getClient().getClientSession().getDisplayService().getVisualEditor();
    if (visualEditor != null && isEditorOverlay()) {
      visualEditor.processKeyEvent(event);
      event.consume();
    } else {
      super.processKeyEvent(event);
    }
  }

  protected void onResize(int width, int height) {
    // the selection is only refreshed once both dimensions are positive
    if (width <= 0 || height <= 0) {
      return; // no action req'd
    }
    VisualEditor visualEditor = getClient().getClientSession().getDisplayService().getVisualEditor();
    if (visualEditor != null && isEditorOverlay()) {
      visualEditor.refreshSelection();
    }
  }


}
