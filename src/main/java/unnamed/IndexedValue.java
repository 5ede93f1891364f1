/*
 * Pairs an integer index with an arbitrary object value; both fields are public and settable.
 */
package unnamed;

public class IndexedValue {
	public int index;
	public Object value;

	public IndexedValue(int index, Object value) {
		this.setValue(value);
		this.setIndex(index);
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setValue(Object value) {
		this.value = value;
	} 

	public Object getValue() {
		return value;
	} 
}
