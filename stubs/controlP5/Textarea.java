/*
 * A small replacement for the controlP5 library (which no package registry serves): a box of
 * text wrapped to its width. Text may be changed from another thread while it is drawn.
 */
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class Textarea extends Controller<Textarea> {

	private volatile String text = "";
	private Integer colorBackground;
	private float scroll;

	Textarea(String name) {
		super(name);
	}

	public synchronized Textarea setText(String text) {
		this.text = text;
		return this;
	}

	public synchronized Textarea append(String more) {
		text = text + more;
		return this;
	}

	public Textarea clear() {
		return setText("");
	}

	public String getText() {
		return text;
	}

	public Textarea setColorBackground(int color) {
		colorBackground = color;
		return this;
	}

	/** This replacement draws no scroll bar at all. */
	public Textarea hideScrollbar() {
		return this;
	}

	/** 0 shows the first lines, 1 keeps the last ones in view. */
	public Textarea scroll(float position) {
		scroll = position;
		return this;
	}

	void draw(PApplet p) {
		if (colorBackground != null) {
			p.fill(colorBackground);
			p.rect(x, y, width, height);
		}
		float leading = p.g.textSize;
		List<String> lines = wrap(p, text, width - 8);
		int visible = Math.max(1, (int) ((height - 4) / leading));
		int first = Math.round(scroll * Math.max(0, lines.size() - visible));
		p.fill(255);
		p.textAlign(PApplet.LEFT, PApplet.TOP);
		for (int i = first; i < Math.min(lines.size(), first + visible); i++) {
			p.text(lines.get(i), x + 4, y + 2 + (i - first) * leading);
		}
	}

	/** Breaks each line of the text between words so that it fits the width. */
	static List<String> wrap(PApplet p, String text, float maxWidth) {
		List<String> lines = new ArrayList<String>();
		for (String paragraph : text.split("\n", -1)) {
			String line = "";
			for (String word : paragraph.split(" ", -1)) {
				String longer = line.isEmpty() ? word : line + " " + word;
				if (!line.isEmpty() && p.textWidth(longer) > maxWidth) {
					lines.add(line);
					longer = word;
				}
				line = longer;
			}
			lines.add(line);
		}
		return lines;
	}
}
