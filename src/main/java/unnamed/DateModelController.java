/*
 * Connects a date model to its popup view: each operation changes the model first, then has the
 * view refresh its day display so both agree.
 */
package unnamed;

import com.obnonor.client.component.calendar.DateModel;
import com.obnonor.client.component.calendar.DatePopup;

public class DateModelController {
    
    protected DateModel model;
    protected DatePopup view;
    
    public DateModelController(DateModel model, DatePopup view) {
        
        this.model = model;
        this.view = view;
    }
    
    public void setMonth(int newMonth) {
        model.setField(2, newMonth);
        view.refreshDays();
    }
    
    public void setYear(int newYear) {
        model.setField(1, newYear);
        view.refreshDays();
    }
    
    public void setDayFromText(String text) {
        // Non-numeric or empty text makes parseInt throw a NumberFormatException before the model
        // or view changes.
        model.setDay(Integer.parseInt(text));
        view.refreshDays();
    }
    
    public void resetDate() {
        model.reset();
        clearDate();
    }
    
    public void clearDate() {
        model.clear();
        view.refreshDays();
    }
    
    
}
