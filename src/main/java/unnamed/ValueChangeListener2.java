/*
 * Single-method callback that is handed the WeightedValue which is the source of an adjustment.
 */
package unnamed;

public interface ValueChangeListener2 {

	void adjustmentValueChanged(WeightedValue source);
	
}
