package com.ZenmeZa.pws.printing;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.pws.fom.FOMUtils;
import com.ZenmeZa.pws.fom.VisibleItem;
import com.ZenmeZa.pws.fom.XFDLColor;
import com.ZenmeZa.pws.font.XFDLFont;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * An environment for "device-independent" drawing.
 */
public class PrintRenderer
{
	/**
	 * These are bit flags combined with OR. DT_LEFT is zero, so left alignment means neither
	 * DT_CENTER nor DT_RIGHT is set, and it cannot be tested with a mask.
	 */
	public static final int DT_LEFT       = 0x0000;
	public static final int DT_CENTER     = 0x0001;
	public static final int DT_RIGHT      = 0x0002;
	public static final int DT_VCENTER    = 0x0004;
	public static final int DT_SINGLELINE = 0x0008;
	public static final int DT_WORDBREAK  = 0x0010;
	public static final int DT_NOCLIP     = 0x0020;
	public static final int DT_NOPREFIX   = 0x0040;
	public static final int DT_EXPANDTABS = 0x0080;

	/**
	 * Background modes are compared as whole values, not as bits.
	 */
	public static final int TRANSPARENT = 1000;
	public static final int OPAQUE      = 1001;

	/**
	 * Arrow directions used by the scrollbar triangle helpers.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	
	// a shared Graphics2D instance representing the printer's Device Context
	private java.awt.Graphics2D graphics;
	
	// record the rendering context so we don't have to recreate it
	private FontRenderContext fontRenderContext;
	
	// Pen is only used for color
	private Pen pen;
	private Brush brush;
	private XFDLColor textColor;
	private XFDLColor bkColor;
	private XFDLRect clipRect;
	/**
	 * Current pen position in twips, updated by moveTo and lineTo.
	 */
	private int penX;
	private int penY;
	/**
	 * Starts at 0, which is neither TRANSPARENT nor OPAQUE, until setBkMode is called.
	 */
	private int bkMode;
	
	private int dpi;
	
	/**
	 * Converts twips to device units in scale() and scaleRect().
	 */
	private Fraction scalingFactor;
	

	/**
	 * Construct a renderer on a Graphics context at the given resolution.
	 */
	public PrintRenderer(Graphics2D graphics, int dpi){
		this.graphics = graphics;
		this.dpi = dpi;
		fontRenderContext = graphics.getFontRenderContext();
		pen = Pen.BLACK;
		brush = Brush.WHITE;
		textColor = XFDLColor.BLACK;
		bkColor = XFDLColor.WHITE;
		scalingFactor = new Fraction(1); // the default scaling factor is 1
	}

	
	/**
	 * Set the scaling factor to be used when drawing.
	 */
	public void setScalingFactor(Fraction scalingFactor) {
		this.scalingFactor = scalingFactor;
	}
	
	
	/**
	 * Set the pen used for drawing.
	 */
	public Pen setPen(Pen p){
		// Each setter returns the previous value so callers can restore it after a temporary
		// change, as the scrollbar arrows do with the brush.
		Pen oldPen = pen;
		pen = p;
		return oldPen;
	}
	
	
	/**
	 * Set the brush used for filling.
	 */
	public Brush setBrush(Brush b){
		Brush oldBrush = brush;
		brush = b;
		return oldBrush;
	}
	
	
	/**
	 * Set the background mixing mode.
	 */
	public int setBkMode(int mode){
		int oldBkMode = bkMode;
		bkMode = mode;
		return oldBkMode;
	}

	
	/**
	 * Set the text colour.
	 */
	public XFDLColor setTextColor(XFDLColor tc){
		XFDLColor oldTextColor = textColor;
		textColor = tc;
		return oldTextColor;
	}

	
	/**
	 * Set the background fill color.
	 */
	public XFDLColor setBkColor(XFDLColor bc){
		XFDLColor oldBkColor = bkColor;
		bkColor = bc;
		return oldBkColor;
	}
	
	/**
	 * Set the clipping rectangle.
	 */
	public XFDLRect setClip(XFDLRect r) {
		// The clip is given in twips and scaled here. The unscaled rectangle is kept so it can be
		// handed back for restoring.
		XFDLRect oldClipRect = clipRect;
		clipRect = r;
		// A null rectangle (no clip was set before) clears the clip.
		if (r == null)
			graphics.setClip(null);
		else
			graphics.setClip(scale(r.left), scale(r.top), scale(r.right - r.left),
					scale(r.bottom - r.top));
		return oldClipRect;
	}
	/**
	 * Select the pen.
	 */
	private boolean selectPen() {
		// A null pen, a null colour or a transparent colour all mean nothing is drawn. Callers
		// skip the outline when this returns false.
		if (pen == null || pen.getColor() == null || pen.getColor().isTransparent())
			return false; // transparent pen
		graphics.setColor(pen.getColor().getColor());
		return true;
	}
		
	
	/**
	 * Select the brush.
	 */
	private boolean selectBrush() {
		if (brush == null || brush.getColor() == null || brush.getColor().isTransparent())
			return false; // transparent brush
		graphics.setColor(brush.getColor().getColor());
		return true;
	}
	
	
	/**
	 * Move the pen.
	 */
	public void moveTo(int x, int y){
		penX = x;
		penY = y;
	}
	
	
	/**
	 * Draw a line.
	 */
	public void lineTo(int x, int y) {
		// The position advances even when nothing is drawn, so a transparent pen still moves.
		if (selectPen()) {
			graphics.drawLine(
				scale(penX), scale(penY),
				scale(x), scale(y)
			);
		}
		penX = x;
		penY = y;
	}
	
	/**
	 * Draw a rectangle with current DC brush.
	 */
	public void rectangle(int l, int t, int r, int b) {
		// shift the rect top down a pixel if the pen is transparent
		Rectangle rect = scaleRect(l, t, r, b);
		// Without a visible outline, the fill starts one device unit lower while keeping its
		// bottom edge.
		if (pen == null || pen.getColor() == null || pen.getColor().isTransparent()) {
			rect.y++;
			rect.height--;
		}
			
		// The fill goes first so the outline is drawn over it.
		if (selectBrush()) {
			graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
		}
		if (selectPen()) {
			graphics.drawRect(rect.x, rect.y, rect.width, rect.height);
		}
	}
	
	/**
	 * Draw a polygon with current pen and brush.
	 */
	public void polygon(double[] x, double[] y, int count) {
		// Coordinates arrive in twips, and only the first count entries are read.
		int[] xpoints = new int[count];
		int[] ypoints = new int[count];
		for (int i = 0; i < count; i++) {
			xpoints[i] = scale(x[i]);
			ypoints[i] = scale(y[i]);
		}
		
		// Antialiasing is switched on for this shape and the previous hint is restored afterwards,
		// so later drawing is unaffected.
		Object originalHint = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (selectBrush()) {
			graphics.fillPolygon(xpoints, ypoints, count);
		}
		if (selectPen()) {
			graphics.drawPolygon(xpoints, ypoints, count);
		}
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, originalHint);
	}
	
	
	/**
	 * Draw an ellipse with current pen and brush.
	 */
	public void ellipse(int l, int t, int r, int b){
		int x = scale(l);
		int y = scale(t);
		int width = scale(r - l);
		int height = scale(b - t);
		
		Object originalHint = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (selectBrush()) {
			graphics.fillOval(x, y, width, height);
		}
		if (selectPen()) {
			graphics.drawOval(x, y, width, height);
		}
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, originalHint);
	}
	

	/**
	 * Print or draw the text.
	 * @param drawRect <code>XFDLRect</code> Rectangle to be drawn to (in and out)
	 * @param flags <code>int</code> Special flags
	 * @param item <code>VisibleItem</code> Item being printed
	 * @param text <code>String</code> Text to print (in label or value)
	 * @param type <code>int</code> Label value or item value
	 * @param format <code>int</code> Text format flags
	 */
	public void printText(XFDLRect drawRect, int flags, VisibleItem item, String text, int type, int format) throws UWIException {
		int border = 0;
		XFDLFont font;
		XFDLColor fontColor, bkColor;
		// Type FLO_VALUE takes the item's value, font and colours. Any other type is treated as the
		// label.
		if (type == XFDLCodes.FLO_VALUE) {
			// Set up for text item
			if (text == null || text.length() == 0) {
				text = item.getDisplayValue();
			}
			format |= getJustifyFlag(item.getJustify());
			// Justify 3 maps to DT_RIGHT in getJustifyFlag and also wraps words, unless the caller
			// asked for a single line.
			if (item.getJustify() == 3 && (format & DT_SINGLELINE) == 0) {
				format |= DT_WORDBREAK;
			}
			font = item.getFont();
			fontColor = item.getFontColor();
			bkColor = item.getBackgroundColor();
		} else {
			// Set up for label
			if (text == null || text.length() == 0) {
				text = item.getLabel();
			}
			format |= DT_LEFT;
			font = item.getLabelFont();
			fontColor = item.getLabelFontColor();
			bkColor = item.getLabelBackgroundColor();
			border = item.getLabelBorder() ? 1 : 0;
		}
		// Nothing is drawn for empty text, or when the text colour matches the background.
		if (text == null || text.length() == 0 || fontColor.equals(bkColor)) {
			return;
		}

		String literalText = text;
		
		// mask the value of a write-only item
		if(type == XFDLCodes.FLO_VALUE) {
			Object access = item.getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_EDITSTATE, null, null);
			if("writeonly".equals(access)) {
				// In a regular expression "." does not match line terminators, so the mask keeps
				// line breaks and the masked text splits into the same lines.
				literalText = literalText.replaceAll(".", "*");
			}
		}
		
		// Shrink for border
		if (border > 0) {
			// This shrinks the caller's rectangle in place, and the change is still visible after
			// return.
			drawRect.top += border;
			drawRect.left += border;
			drawRect.bottom -= border;
			drawRect.right -= border;
		}	
		int vertSpacing = item.getLinespacing();

		printText(literalText, drawRect, format, font, flags, item.suppressExternalLeading(), vertSpacing);
	}

	/**
	 * Scale the font and print the text.
	 * @param text <code>String</code> Text to be printed
	 * @param drawRect <code>XFDLRect</code> Rect to which the text is to be printed
	 * @param format <code>int</code> Flags for how the text is to be printed
	 * @param font <code>XFDLFont</code> Font to use for printing the text
	 * @param flags <code>int</code> Special flags (unused)
	 * @param suppressExternalLeading <code>boolean</code> Set true if the printer's external leading is to be ignored
	 * @param vertSpacing <code>int</code> The line spacing in twips
	 */
	private void printText(String text, XFDLRect drawRect, int format, XFDLFont font, int flags, boolean suppressExternalLeading, int vertSpacing) {
		// Create line breaks
		if (text == null || text.length() <= 0) 
			return;
		Object[] lines = breakText(text, drawRect, format, font);
		if (lines == null || lines.length == 0) 
			return;
		// Compute offsets and allow centering
		int singleLineHeight = font.getSingleLineHeight(suppressExternalLeading);
		// A negative spacing may at most cancel the line height, which keeps lineSpacing at or
		// above zero. For example, height 240 with spacing -300 becomes -240, giving lineSpacing
		// 0.
		if (vertSpacing < 0 && Math.abs(vertSpacing) > singleLineHeight) {
			vertSpacing = -singleLineHeight;
		}
			
		int lineSpacing = singleLineHeight + vertSpacing;
		// Spacing after the last line is not counted: three lines of 240 with spacing 60 give 3 ×
		// 300 − 60 = 840.
		int totalHeight = (lineSpacing * lines.length) - vertSpacing;
		if ((format & DT_VCENTER) == DT_VCENTER) {
			// Text taller than the rectangle starts at the top. The flag is then cleared so the
			// per-line calls don't centre again.
			drawRect.top += Math.max((drawRect.bottom-drawRect.top-totalHeight) / 2, 0);
			format &= ~DT_VCENTER;
		}
		// Print the lines
		int oldBk = setBkMode(TRANSPARENT);
		// The lines are already broken, so each one is drawn as a single line with no further
		// wrapping.
		format = (format & ~DT_WORDBREAK) | DT_SINGLELINE;
		// Drawing stops at the first line whose full height no longer fits. When the rectangle is
		// shorter than one line, the height test never stops the loop and all lines are drawn.
		for (int i=0; i<lines.length && (drawRect.top+singleLineHeight <= drawRect.bottom || drawRect.bottom-drawRect.top < singleLineHeight); i++) {
			if (drawRect.top + lineSpacing >= drawRect.top && lines[i] != null && ((String)lines[i]).length() != 0) {
				printText((String)lines[i], drawRect, format, font);
			}
			// Blank lines still advance the position.
			drawRect.top += lineSpacing;
		}
		setBkMode(oldBk);
	}
	
	
	/**
	 * Prints the text to the current Device Context
	 * @param text <code>String</code> Text to be printed
	 * @param drawRect <code>XFDLRect</code> Rectangle to which the text is printed
	 * @param format <code>int</code> Flags for printing the text (i.e. justification, etc.)
	 * @param font <code>XFDLFont</code> Font to use to draw the text
	 */
	public void printText(String text, XFDLRect drawRect, int format, XFDLFont font) {
		// Create the font used to print the text
		XFDLFont fontScaled = createScaledFont(text, font);

		// Determine starting position for text rendering
		graphics.setColor(textColor.getColor());
		graphics.setFont(fontScaled.getScreenFont());

		String fontRepText = text.replaceAll("\t", font.getTabReplacement());
		
		int startPos = 0;
		// Offsets are computed in twips with the unscaled font, and scaled together with the left
		// edge below.
		if ((format & PrintRenderer.DT_RIGHT) != 0) {
			startPos = (drawRect.right-drawRect.left)-font.plainStringWidth(fontRepText);
		} else if ((format & PrintRenderer.DT_CENTER) != 0) {
			startPos = (drawRect.right-drawRect.left-font.plainStringWidth(fontRepText)) / 2;
		}

		// Set clip rect
		XFDLRect oldClipRect = setClip(drawRect);
		
		// Since we are drawing a GlyphVector we need to pass the text baseline in the point for drawGlyphVector
		int startX = scale(drawRect.left + startPos);
		int startY = scale(drawRect.top) + fontScaled.getAscent();
		
		// Spread the difference (in twips) between the scaled width of the original font and the
		// width of the scaled font evenly across the characters of the line.
		int ourScaledWidth = scale(font.measureString(fontRepText, false, 0).width);
		int unscaledWidth = fontScaled.measureString(fontRepText, false, 0).width;
		// Both widths are converted back to twips before rounding. For example, at 96 dpi, widths
		// of 200 and 190 units give 3000 − 2850 = 150 twips.
		int screenWidthRoundedDiff = ((int)Math.round(ourScaledWidth * (1440.0 / dpi)) - 
									  (int)Math.round((unscaledWidth * (1440.0 / dpi))));
		// This is integer division: 150 twips over 10 characters gives 15 twips each, which at 96
		// dpi adds 1 device unit per glyph step. A zero or negative result leaves the glyphs
		// unchanged.
		int charScaling = screenWidthRoundedDiff / fontRepText.length();

		// pass the text to the GlyphVector along with the font
		GlyphVector vector = fontScaled.getScreenFont().createGlyphVector(fontRenderContext, fontRepText);
		if (charScaling > 0) { // if we have extra space per char, spread the glyphs out now
			// Change the char scaling from twips to device units
			float charScalingF = (float)(charScaling * (dpi / 1440.0));
			// manually set the Glyph
			int numGlyphs = vector.getNumGlyphs();
			float origPositions[] = vector.getGlyphPositions(0, numGlyphs, null);
			Point2D pt = new Point2D.Float();
			for (int i = 0; i < numGlyphs; i ++) {
				// 2 * i is x, 2*i+1 is y
				pt.setLocation(origPositions[2*i] + (charScalingF * i), origPositions[2*i + 1]);
				vector.setGlyphPosition(i,  pt);
			} // for
		} // if
		
		graphics.drawGlyphVector(vector, startX, startY);

		if (font.getProperties().isUnderlined()) {
			LineMetrics metrics = font.getScreenFont().getLineMetrics(fontRepText, fontRenderContext);
			// draw the underline
			int lineStartX = scale(drawRect.left + startPos);
			// The underline sits a quarter of the descent below the baseline.
			int lineStartY = scale(drawRect.top + font.getAscent() + (0.25d * font.getDescent()));
			int lineWidth = scale(font.singleStringWidth(fontRepText));
			// the underline is at least 1 unit thick
			int lineHeight = scale(Math.max(1, 0.75 * metrics.getUnderlineThickness()));
			// The current clip is stretched to at least the underline thickness so a very short
			// rectangle cannot hide it. setClip below puts the clip back.
			Rectangle tempClipRect = graphics.getClipBounds();
			// make sure the clip is at least as tall as the underline
			tempClipRect.height = Math.max(tempClipRect.height, lineHeight);
			graphics.setClip(tempClipRect.x, tempClipRect.y, tempClipRect.width, tempClipRect.height);
			graphics.fillRect(lineStartX, lineStartY, lineWidth, lineHeight);
		} // if underlined

		// put the clip back
		setClip(oldClipRect);
	}
	
	
	/**
	 * Breaks the text into lines
	 * @param text <code>String</code> The text to be broken
	 * @param drawRect <code>XFDLRect</code> Rectangle to which the text will be drawn
	 * @param format <code>int</code> Flags specifying how the text is to be printed (i.e. justified, etc.)
	 * @param font <code>XFDLFont</code> Font to use for drawing
	 * @return <code>Object[]</code> Array of Strings representing the broken up text
	 */
	private Object[] breakText(String text, XFDLRect drawRect, int format, XFDLFont font){
		List lines = new ArrayList();
		
		// Without DT_SINGLELINE, text is split at line breaks. With DT_WORDBREAK, each piece is
		// also wrapped to the rectangle width in twips.
		if ((format & DT_SINGLELINE) == 0) {
			Enumeration breaker = FOMUtils.makeLineBreakTokenizer(text);
			if ((format & DT_WORDBREAK) != 0) {
				LineEnumeration wordBreaker = new LineEnumeration(font, null, drawRect.right - drawRect.left);
				while (breaker.hasMoreElements()) {
					String line = (String)breaker.nextElement();
					if (line.length() > 0) {
						wordBreaker.setText(line);
						while (wordBreaker.hasMoreElements()) {
							lines.add(wordBreaker.nextElement());
						}
					} else {
						// Empty source lines are kept so blank lines still take up vertical space.
						lines.add("");
					}
				}
			} else {
				while (breaker.hasMoreElements()) {
					lines.add(breaker.nextElement());
				}
			}
		} else {
			// single line: only the first line of the text is used
			lines.add(FOMUtils.makeLineBreakTokenizer(text).nextElement());
		}
		return lines.toArray();
	}
	
	/**
	* @return the justification flag to be used to draw the text (left, right, or centered)
	* @param justify <code>int</code>
	*/
	private int getJustifyFlag(int justify) {
		// 2 centres and 1 is left; any other value right-aligns.
		if (justify == 2) {
			return PrintRenderer.DT_CENTER;
		} else if (justify == 1) {
			return PrintRenderer.DT_LEFT;
		} else {
			return PrintRenderer.DT_RIGHT;
		}
	}
	
	/**
	 * Draw a horizontal arrow for a scrollbar
	 * @param drawRect <code>XFDLRect</code> The rect to which the arrow will be drawn
	 * @param dir <code>int</code> Indicates whether an arrow for scrolling left or right is to be drawn
	 * @param sbLength <code>int</code> The length of the scrollbar
	 * @param sbThickness <code>int</code> The width of the scrollbar
	 */
	private void drawHorizTriangle(XFDLRect drawRect, int dir, int sbLength, int sbThickness) {
		int[] x = new int[3];
		int[] y = new int[3];
		// Arrow insets are a third of each dimension, which keeps the triangle in the middle
		// third.
		int verticalMargin = sbLength / 3;
		int horizMargin = sbThickness / 3;

		y[0] = scale(drawRect.bottom - sbLength/2);
		y[1] = scale(drawRect.bottom - sbLength + verticalMargin);
		y[2] = scale(drawRect.bottom - verticalMargin);

		if (dir == LEFT)
		{
			x[0] = scale(drawRect.left + horizMargin);
			x[1] = scale(drawRect.left + sbThickness - horizMargin);
			x[2] = scale(drawRect.left + sbThickness - horizMargin);
		}
		else
		{
			x[0] = scale(drawRect.right - horizMargin);
			x[1] = scale(drawRect.right - sbThickness + horizMargin);
			x[2] = scale(drawRect.right - sbThickness + horizMargin);
		}

		// The arrow is always filled black, and the caller's brush is restored afterwards.
		Brush oldBrush = setBrush(Brush.BLACK);
		// The points are already scaled, so scaledPolygon is used instead of polygon, which would
		// scale them again.
		scaledPolygon(x, y, 3);
		setBrush(oldBrush);
	}

	
	/**
	 * Draw a vertical arrow for a scrollbar
	 * @param drawRect <code>XFDLRect</code> The rect to which the arrow will be drawn
	 * @param dir <code>int</code> Indicates whether an arrow for scrolling up or down is to be drawn
	 * @param sbLength <code>int</code> The length of the scrollbar
	 * @param sbThickness <code>int</code> The width of the scrollbar
	 */
	private void drawVertTriangle(XFDLRect drawRect, int dir, int sbLength, int sbThickness) {
		int[] x = new int[3];
		int[] y = new int[3];

		int verticalMargin = sbLength / 3;
		int horizMargin = sbThickness / 3;

		x[0] = scale(drawRect.right - sbThickness / 2);
		x[1] = scale(drawRect.right - sbThickness + horizMargin);
		x[2] = scale(drawRect.right - horizMargin);

		if (dir == BOTTOM)
		{
			y[0] = scale(drawRect.bottom - verticalMargin);
			y[1] = scale(drawRect.bottom - sbLength + verticalMargin);
			y[2] = scale(drawRect.bottom - sbLength + verticalMargin);
		}
		else
		{
			y[0] = scale(drawRect.top + verticalMargin);
			y[1] = scale(drawRect.top + sbLength - verticalMargin);
			y[2] = scale(drawRect.top + sbLength - verticalMargin);
		}

		Brush oldBrush = setBrush(Brush.BLACK);
		scaledPolygon(x, y, 3);
		setBrush(oldBrush);
	}

	
	/**
	 * Draw a horizontal bar (for scrolling an item)
	 * @param drawRect <code>XFDLRect</code> Rect to which the bar will be drawn
	 * @param isVerticalScrollBar <code>boolean</code> True if the item has a vertical scrollbar (which needs to be accounted for when drawing).
	 */
	public void drawHorizScrollBar(XFDLRect drawRect, boolean isVerticalScrollBar) {
		// Thickness and length are in twips, like the rectangle.
		int sbThickness = 16;
		int sbLength = 16;

		Brush oldBrush = setBrush(Brush.LTGRAY);
		rectangle(drawRect.left, drawRect.bottom - sbThickness, drawRect.right, drawRect.bottom);

		int arrowWidth = sbLength;

		// The right edge is pulled in temporarily so the arrows don't overlap a vertical bar in
		// the corner. It is restored below.
		if (isVerticalScrollBar)
			drawRect.right -= sbLength;
		// Arrows shrink when the bar is shorter than two of them. For example, a bar 20 twips wide
		// gives arrows of 9.
		if (drawRect.right - drawRect.left < 2 * sbLength)
			arrowWidth = ((drawRect.right - drawRect.left) / 2) - 1;

		// White boxes at each end form the arrow buttons on the gray track.
		setBrush(Brush.WHITE);

		// Erase the previous arrows
		rectangle(drawRect.left, drawRect.bottom - sbThickness, drawRect.left + arrowWidth, drawRect.bottom);
		rectangle(drawRect.right - arrowWidth, drawRect.bottom - sbThickness, drawRect.right, drawRect.bottom);

		setBrush(oldBrush);
		drawHorizTriangle(drawRect, LEFT, sbThickness, arrowWidth);
		drawHorizTriangle(drawRect, RIGHT, sbThickness, arrowWidth);

		if (isVerticalScrollBar)
			drawRect.right += sbLength;
		// The bar's height is removed from the caller's rectangle so content is laid out above it.
		drawRect.bottom -= sbThickness;
	}


	/**
	 * Draw a vertical bar (for scrolling an item)
	 * @param drawRect <code>XFDLRect</code> Rect to which the bar will be drawn
	 */
	public void drawVertScrollBar(XFDLRect drawRect) {
		int sbThickness = 16;
		int sbLength = 16;
		// The height of the arrows
		int arrowHeight = sbLength;

		Brush oldBrush = setBrush(Brush.LTGRAY);
		rectangle(drawRect.right - sbThickness, drawRect.top, drawRect.right, drawRect.bottom);

		if (drawRect.bottom - drawRect.top < 2 * sbLength)
			arrowHeight = ((drawRect.bottom - drawRect.top) / 2) - 1;

		setBrush(Brush.WHITE);

		// Erase the previous arrows
		rectangle(drawRect.right - sbThickness, drawRect.top, drawRect.right, drawRect.top + arrowHeight);
		rectangle(drawRect.right - sbThickness, drawRect.bottom - arrowHeight, drawRect.right, drawRect.bottom);

		setBrush(oldBrush);
		drawVertTriangle(drawRect, TOP, arrowHeight, sbThickness);
		drawVertTriangle(drawRect, BOTTOM, arrowHeight, sbThickness);

		// The bar's width is removed from the right side of the caller's rectangle.
		drawRect.right -= sbThickness;
	}

	
	/**
	 * Draws an image
	 * @param image <code>ImageObject</code> The image to be drawn
	 * @param left <code>int</code> x of the target rectangle
	 * @param top <code>int</code> y of the target rectangle
	 * @param right <code>int</code> width of the target rectangle
	 * @param bottom <code>int</code> height of the target rectangle
	 * @param direction <code>int</code> Flags indicating how the image will be arranged when it
	 * is drawn (e.g. centered, scaled, etc.).
	 */
	public void drawImage(ImageObject image, int left, int top, int right, int bottom, int direction) {
		// Rectangle takes (x, y, width, height), so right and bottom act here as width and height.
		Rectangle targetIn = new Rectangle(left, top, right, bottom);
		
		// The destination is scaled from twips. The returned rectangle is passed unscaled as the
		// source region.
		Rectangle targetOut = image.adjustBoundsForPrinting(targetIn, direction);

		graphics.drawImage(image.getImage(),
			// destination bounds
			scale(targetIn.x),
			scale(targetIn.y),
			scale(targetIn.x + targetIn.width),
			scale(targetIn.y + targetIn.height),
			// source bounds
			targetOut.x,
			targetOut.y,
			targetOut.width + targetOut.x,
			targetOut.height + targetOut.y,
			null // no ImageObserver needed - image should be loaded.
		);
	}


	/**
	* Fills and draws a polygon
	*/
	private void scaledPolygon(int[] x, int[] y, int count) {
		// Expects coordinates already in device units.
		if (selectBrush())
			graphics.fillPolygon(x, y, count);
		if (selectPen())
			graphics.drawPolygon(x, y, count);
	}

	/**
	* Creates a XFDLFont scaled for printing
	* @param text A string to render to try and find a compatible font
	* @param font XFDLFont on which to base new printing font
	* return XFDLFont that is the same type as the parameter except that it's size 
	* is as large as traversal will allow
	*/
	private XFDLFont createScaledFont(String text, XFDLFont font) {
		// Picks the largest size whose widths on TEST_STRINGS don't exceed the scaled original.
		// Starting from the scaled point size, it shrinks until one size fits, or grows while the
		// next size still fits.
		boolean passed = true;
		XFDLFont originalFont = font;
		XFDLFont bestFont = null;
		int sizeToUse = scale(font.getProperties().getSize());
		font = originalFont.deriveFont(sizeToUse);
		if (testScaledFont(originalFont, font) < 0) {
			passed = false;
			// The loop ends on the first size that fits, and that size is returned.
			while (testScaledFont(originalFont, font) < 0) {
				sizeToUse--;
				font = originalFont.deriveFont(sizeToUse);
				bestFont = font;
			}
		}

		if (passed) {
			// Keeps the last size that fit and discards the first one that fails.
			do {
				bestFont = font;
				sizeToUse++;
				font = originalFont.deriveFont(sizeToUse);
			} while (testScaledFont(originalFont, font) >= 0);
		}

		return bestFont;
	}

	/**
	* Tests the scaled font by measuring the parameters
	* fontIn is the original XFDLFont to base measurements on while
	* fontTest is the scaled XFDLFont being tested
	* return int that indicates how fontTest measured on a par with fontIn,
	* comparing both fonts on a set of different styles of text
	*/
	private int testScaledFont(XFDLFont fontIn, XFDLFont fontTest) {
		// Returns the first negative difference, which means fontTest is wider on that string. If
		// none is negative, it returns the last string's difference.
		int retVal = 0;

		for (int i = 0; i < TEST_STRINGS.length; i++) {
			retVal = (scale(fontIn.measureString(TEST_STRINGS[i], false, 0).width)) - fontTest.measureString(TEST_STRINGS[i], false, 0).width;

			if (retVal < 0)
				break;
		}
		return retVal;
	}

	// scale a twips dimension value into screen (dpi) space
	private int scale(int i) {
		return scalingFactor.multiply(i);
	}

	// scale a twips dimension value into screen (dpi) space
	private int scale(double d) {
		return scalingFactor.multiply(d);
	}

	// scale a XFDLRect into a screen (dpi) space Rectangle
	private Rectangle scaleRect(int left, int top, int right, int bottom) {
		Rectangle retRect = new Rectangle();
		// Edges are scaled in double precision and truncated. Width and height come from the
		// scaled edges rather than from separately rounded sizes.
		double left2 = scalingFactor.multiplyPrecis(left);
		double top2 = scalingFactor.multiplyPrecis(top);
		double right2 = scalingFactor.multiplyPrecis(right);
		double bottom2 = scalingFactor.multiplyPrecis(bottom);
		retRect.x = (int) left2;
		retRect.y = (int) top2;
		retRect.width = (int) (right2 - left2);
		retRect.height = (int) (bottom2 - top2);
		return retRect;
	}

	/* 
	* this strings are used to test the scaled font while printing, they try to represent
	* as many text patterns as possible
	*/
	private static final String[] TEST_STRINGS = {
													"iIjJlLiIjJlLiIjJlLiIjJlL",
													"abcdefghijklmnopqrstuvwxyz",
													"ABCDEFGHIJKLMNOPQRSTUVWXYZ",
													"mMwWmMwWmMwWmMwW"
												 };
	
	
}
