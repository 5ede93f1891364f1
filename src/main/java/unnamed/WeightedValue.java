/*
 * Holds a value together with a weight and an accepted flag, all set once in the constructor.
 */
package unnamed;

public class WeightedValue {
  private boolean accepted;
  private double weight;
  private Object value;

  public boolean isAccepted() {
    return this.accepted;
  }

  public WeightedValue(Object value, double weight, boolean accepted) {
    this.weight = weight;
    this.accepted = accepted;
    this.value = value;
  }

  public double getWeight() {
    return this.weight;
  }
}
