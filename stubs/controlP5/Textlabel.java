/*
 * A small replacement for the controlP5 library (which no package registry serves): a line of
 * text drawn at its position.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PFont;

public class Textlabel extends Controller<Textlabel> {

	private volatile String text = "";

	Textlabel(String name) {
		super(name);
	}

	public Textlabel setText(String text) {
		this.text = text;
		return this;
	}

	public Textlabel setFont(PFont font) {
		this.font = font;
		return this;
	}

	void draw(PApplet p) {
		p.fill(255);
		p.textAlign(PApplet.LEFT, PApplet.TOP);
		p.text(text, x, y);
	}
}
