/*
 * A small replacement for the controlP5 library (which no package registry serves), with only
 * what the sketch uses. It registers itself with the sketch, draws every control after each
 * draw() of the sketch, and on a click over a button calls the sketch's public no-argument
 * method named like the button.
 */
package controlP5;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.MouseEvent;

public class ControlP5 {

	private final PApplet papplet;
	private final List<Controller<?>> controllers = new CopyOnWriteArrayList<Controller<?>>();
	private PFont font;

	public ControlP5(PApplet papplet) {
		this.papplet = papplet;
		papplet.registerMethod("draw", this);
		papplet.registerMethod("mouseEvent", this);
	}

	public void setFont(PFont font) {
		this.font = font;
	}

	public Textlabel addTextlabel(String name) {
		return add(new Textlabel(name));
	}

	public Textarea addTextarea(String name) {
		return add(new Textarea(name));
	}

	public Button addButton(String name) {
		return add(new Button(name));
	}

	private <C extends Controller<?>> C add(C controller) {
		controllers.add(controller);
		return controller;
	}

	public void draw() {
		papplet.pushStyle();
		papplet.noStroke();
		for (Controller<?> controller : controllers) {
			PFont own = controller.font != null ? controller.font : font;
			if (own != null) papplet.textFont(own);
			controller.draw(papplet);
		}
		papplet.popStyle();
	}

	public void mouseEvent(MouseEvent event) {
		if (event.getAction() != MouseEvent.CLICK) return;
		for (Controller<?> controller : controllers) {
			if (controller instanceof Button && controller.inside(event.getX(), event.getY())) {
				try {
					papplet.getClass().getMethod(controller.name).invoke(papplet);
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
				} catch (ReflectiveOperationException e) {
					System.err.println("ControlP5: the sketch has no public method " + controller.name + "()");
				}
			}
		}
	}
}
