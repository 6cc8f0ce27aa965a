package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text laid out into lines and shown a page at a time, or as one block scrolled by pixels.
 */
public final class PagedText {
	public int width;
	public int height;
	public Font2 font;
	public String text;
	public int currentPage;
	public short[][] pages;
	public int linesPerPage;
	public int pageCount;
	public int scrollOffset;
	public boolean scrolling = false;
	public int scrollStep = 1;
	
	public PagedText(String text, int width, int height, Font2 font) {
		this.font = font;
		this.text = text;
		this.width = width;
		this.height = height;
		pages = (short[][])this.font.layout(this.text, this.width);
		// The height must fit at least one line; otherwise the page count divides by zero.
		linesPerPage = this.height / (this.font.glyphHeight + this.font.leading);
		// Rounds up, so 7 lines at 3 per page gives 3 pages.
		pageCount = pages.length / linesPerPage;
		if (pages.length % linesPerPage != 0)
			pageCount += 1;
	}
	
	public PagedText(String[] lines, int width, int height, Font2 font) {
		String joined;
		joined = "";
		
		for(int line = 0; line < lines.length; ++line) {
			// Every line ends with a newline, including the last one.
			joined = new StringBuffer().append(joined).append(lines[line]).append("\n").toString();
		}
		text = joined;
		this.font = font;
		this.width = width;
		this.height = height;
		pages = (short[][])this.font.layout(text, this.width);
		linesPerPage = this.height / (this.font.glyphHeight + this.font.leading);
		pageCount = pages.length / linesPerPage;
		if (pages.length % linesPerPage != 0)
			pageCount += 1;
	}
	
	public final void draw(Graphics g, int x, int y, int color) {
		if(scrolling) {
			g.setClip(x, y, width, height);
			// Draws the whole text at a very large height, shifted up by the offset and clipped to
			// the box.
			font.drawString(g, text, x, y - scrollOffset, width, 65535, color);
		} else {
			font.drawChars(g, text.toCharArray(), x, y, width, height, color, currentPage * linesPerPage, linesPerPage);
		}
	}
	
	public final boolean advance() {
		if(scrolling) {
			scrollOffset += scrollStep;
		} else {
			// Returns true without moving when already on the last page. Scrolling never reports
			// an end.
			if(currentPage >= pageCount - 1) {
				return true;
			}

			++currentPage;
		}

		return false;
	}
	
	public final boolean retreat() {
		if(scrolling) {
			scrollOffset -= scrollStep;
		} else {
			if(currentPage <= 0) {
				return true;
			}

			--currentPage;
		}

		return false;
	}
}
