/*
 * A small replacement for the controlP5 library (which no package registry serves): the base of
 * its controls, with only what the sketch uses. T is the control's own type, so calls chain.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PFont;

public abstract class Controller<T> {

	final String name;
	float x, y;
	int width, height;
	PFont font;

	Controller(String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	public T setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return (T) this;
	}

	boolean inside(float px, float py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	/** Draws the control; ControlP5 has already set the control's own font, or else its default one. */
	abstract void draw(PApplet p);
}
