package unnamed;

import com.obnonor.client.displayservice.DisplayService;

/**
 * Lets the XUpdate interpreter reach the display service of the session whose
 * UI it changes.
 */
public class UiUpdateListener {
    private final DisplayService displayService;

    public UiUpdateListener(DisplayService displayService) {
        this.displayService = displayService;
    }

    public DisplayService getDisplayService() {
        return displayService;
    }
}
