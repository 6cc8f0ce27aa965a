package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text laid out into lines, wrapped at spaces to the width, and shown a page of rows lines at a
 * time with the bitmap font, or with the system font when there is none. A word wider than the
 * width is cut.
 */
public final class PagedText {
	/** The first line drawn; scroll keeps it at page * linesPerPage. */
	public static final class Scroller {
		public int offset;
	}

	public int width;
	private int lineHeight;
	public BitmapFont font;
	private Font systemFont;
	public String text;
	public int page;
	public String[] lines;
	public int linesPerPage;
	public int pageCount;
	public Scroller scroller = new Scroller();
	private byte align;
	private int color;
	private int outline;
	
	public PagedText(String text, int width, int lineHeight, int rows, Font systemFont, boolean wrap, BitmapFont font) {
		this.font = font;
		this.systemFont = systemFont;
		this.text = text;
		this.width = width;
		this.lineHeight = lineHeight;
		lines = layout(this.text, wrap);
		// rows must be at least 1; otherwise the page count divides by zero.
		linesPerPage = rows;
		// Rounds up, so 7 lines at 3 per page gives 3 pages.
		pageCount = lines.length / linesPerPage;
		if (lines.length % linesPerPage != 0)
			pageCount += 1;
	}
	
	public PagedText(String[] lines, int width, int lineHeight, int rows, Font systemFont, boolean wrap, BitmapFont font) {
		this(join(lines), width, lineHeight, rows, systemFont, wrap, font);
	}

	private static String join(String[] lines) {
		String joined = "";
		
		for(int line = 0; line < lines.length; ++line) {
			// Every line but the first starts after a newline.
			joined = joined + (line > 0 ? "\n" : "") + lines[line];
		}
		return joined;
	}

	/** align 0 left, 1 right, 3 centre; color and outline (-1 none) serve the system font only. */
	public final void setStyle(byte align, int color, int outline, int extra) {
		this.align = align;
		this.color = color;
		this.outline = outline;
	}

	private int measure(String line) {
		if (font != null) {
			return font.charsWidth(line.toCharArray());
		}
		return systemFont.stringWidth(line);
	}

	/** Splits at newlines and, when wrap is set, wraps each paragraph to the width. */
	private String[] layout(String text, boolean wrap) {
		Vector result = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf('\n', start);
			String paragraph = end < 0 ? text.substring(start) : text.substring(start, end);
			if (wrap) {
				wrapParagraph(paragraph, result);
			} else {
				result.addElement(paragraph);
			}
			if (end < 0) {
				break;
			}
			start = end + 1;
		}
		String[] laidOut = new String[result.size()];
		result.copyInto(laidOut);
		return laidOut;
	}

	private void wrapParagraph(String paragraph, Vector result) {
		String line = "";
		int i = 0;
		while (i < paragraph.length()) {
			int space = paragraph.indexOf(' ', i);
			if (space < 0) {
				space = paragraph.length();
			}
			String word = paragraph.substring(i, space);
			i = space + 1;
			String longer = line.length() == 0 ? word : line + " " + word;
			if (measure(longer) <= width) {
				line = longer;
				continue;
			}
			if (line.length() > 0) {
				result.addElement(line);
			}
			// A word wider than the width is cut after the last character that fits, at least one.
			while (measure(word) > width) {
				int cut = 1;
				while (cut < word.length() - 1 && measure(word.substring(0, cut + 1)) <= width) {
					cut++;
				}
				result.addElement(word.substring(0, cut));
				word = word.substring(cut);
			}
			line = word;
		}
		result.addElement(line);
	}
	
	/** Draws the lines of the current page from y down, each lineHeight below the last. */
	public final void draw(Graphics g, int x, int y) {
		for (int i = scroller.offset; i < scroller.offset + linesPerPage && i < lines.length; i++) {
			int lineX = x;
			if (align == 1) {
				lineX = x + width - measure(lines[i]);
			} else if (align == 3) {
				lineX = x + (width - measure(lines[i])) / 2;
			}
			int lineY = y + (i - scroller.offset) * lineHeight;
			if (font != null) {
				font.drawString(g, lines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setFont(systemFont);
				if (outline != -1) {
					g.setColor(outline);
					g.drawString(lines[i], lineX - 1, lineY, Graphics.TOP | Graphics.LEFT);
					g.drawString(lines[i], lineX + 1, lineY, Graphics.TOP | Graphics.LEFT);
					g.drawString(lines[i], lineX, lineY - 1, Graphics.TOP | Graphics.LEFT);
					g.drawString(lines[i], lineX, lineY + 1, Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(color);
				g.drawString(lines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/** Called every frame: up shows the page before, down the page after, step pages at a time. */
	public final void scroll(byte step) {
		if (KeyInput.isHeld(1)) {
			page = Math.max(0, page - step);
		} else if (KeyInput.isHeld(2)) {
			page = Math.min(pageCount - 1, page + step);
		}
		scroller.offset = page * linesPerPage;
	}
}
