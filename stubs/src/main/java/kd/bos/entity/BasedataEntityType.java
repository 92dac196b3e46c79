// A stand-in for the platform's BasedataEntityType.
package kd.bos.entity;

/** An entity whose records are referenced by basedata fields; shown by number and name. */
public class BasedataEntityType extends MainEntityType {
	private String nameProperty = "name";
	private String numberProperty = "number";

	public BasedataEntityType(String name) {
		super(name);
	}

	public String getNameProperty() { return nameProperty; }
	public void setNameProperty(String nameProperty) { this.nameProperty = nameProperty; }
	public String getNumberProperty() { return numberProperty; }
	public void setNumberProperty(String numberProperty) { this.numberProperty = numberProperty; }
}
