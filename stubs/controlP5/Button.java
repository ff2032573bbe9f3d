/*
 * A small replacement for the controlP5 library (which no package registry serves): a box with a
 * label. A click on it calls the sketch's method named like the button (see ControlP5).
 */
package controlP5;

import processing.core.PApplet;

public class Button extends Controller<Button> {

	private String label;

	Button(String name) {
		super(name);
		label = name;
	}

	public Button setLabel(String label) {
		this.label = label;
		return this;
	}

	void draw(PApplet p) {
		p.fill(inside(p.mouseX, p.mouseY) ? 0xff00709b : 0xff003652);
		p.rect(x, y, width, height);
		p.fill(255);
		p.textAlign(PApplet.CENTER, PApplet.CENTER);
		p.text(label, x + width / 2f, y + height / 2f);
	}
}
