/*
 * Wraps text into lines with BitmapFont.wrap and shows it either one page of whole lines at a time
 * or as a block scrolled by pixels. linesPerPage is height divided by line height plus gap, and
 * pageCount rounds up, so 20 lines at 6 per page give 4 pages. In page mode, nextPage and prevPage
 * return true when already at the last or first page. In scrolling mode they only shift
 * scrollOffset by scrollStep, with no bounds, and return false. height must be at least one line
 * plus gap, or the page division fails.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPager{

    public BitmapFont font;
    public short glyphs[][];
    public String text;
    public int width;
    public int height;
    public int linesPerPage;
    public int pageCount;
    public int page;
    public int scrollOffset;
    public int scrollStep;
    public boolean scrolling;
    
    public TextPager(String s, int w, int h, BitmapFont bitmapFont){
    	
        scrollStep = 1;
        scrolling = false;
        font = bitmapFont;
        text = s;
        width = w;
        height = h;
        glyphs = (short[][]) font.wrap(text, width);
        linesPerPage = height / (font.lineHeight + font.lineGap);
        pageCount = glyphs.length / linesPerPage;
        if (glyphs.length % linesPerPage != 0) pageCount ++;
    	
    }

    public TextPager(String as[], int w, int h, BitmapFont bitmapFont){
    	
        scrollStep = 1;
        scrolling = false;
        text = "";
        // Each entry gets a trailing newline, so every array element starts on its own line.
        for (int i = 0; i < as.length; i++) text += as[i] + "\n";
        font = bitmapFont;
        width = w;
        height = h;
        glyphs = (short[][]) font.wrap(text, width);
        linesPerPage = height / (font.lineHeight + font.lineGap);
        pageCount = glyphs.length / linesPerPage;
        if (glyphs.length % linesPerPage != 0) pageCount ++;
    	
    }

    public final void draw(Graphics g, int x, int y, int type){
    	
        if(scrolling){
            g.setClip(x, y, width, height);
            font.drawText(g, text, x, y - scrollOffset, width, 65535, type);
        } else{
            // Page mode starts drawing at line page*linesPerPage and draws at most linesPerPage
            // lines.
            font.drawChars(g, text.toCharArray(), x, y, width, height, type, page * linesPerPage, linesPerPage);
        }
    	
    }

    public final boolean nextPage(){
    	
        if(scrolling) scrollOffset += scrollStep;
        else{
        if(page < pageCount - 1) page++;
        else return true;
        }
        return false;
    	
    }

    public final boolean prevPage(){
    	
        if(scrolling) scrollOffset -= scrollStep;
        else{
            if(page > 0) page--;
            else return true;
        }
        return false;
    	
    }
}
