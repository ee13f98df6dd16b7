/*
 * Wraps a fixed sentence into lines no wider than a rectangle, using LineEnumeration, and draws
 * them clipped to that rectangle. Dragging the mouse resizes the rectangle from its fixed top-left
 * corner at 100,100 and repaints, so each paint re-wraps the text to the new width. main sets the
 * default font name and the font folders before the frame exists, because paint builds its font
 * through FontFactory.
 */
package com.ZenmeZa.pws.PreProcess.test;

import com.ZenmeZa.pws.font.FontFactory;
import com.ZenmeZa.pws.font.XFDLFont;
import com.ZenmeZa.pws.font.XFDLFontProperties;
import com.ZenmeZa.pws.printing.LineEnumeration;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;

/**
 * This unit test demonstrates the LineEnumeration class' resizing ability.
 */
public class LineEnumUnitTest extends JFrame implements MouseMotionListener {
	String text =
		"Test text including some whitespace.  This should make it fairly long...";
	LineEnumeration lineEnum;
	XFDLFont font;
	Rectangle r;

	public LineEnumUnitTest() {
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// mouseDragged assumes this top-left corner of 100,100 when it turns the drag point into a
		// size.
		r = new Rectangle(100, 100, 200, 200);
		addMouseMotionListener(this);
		setSize(500, 500);
		setVisible(true);
	}

	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// The font and the enumeration are rebuilt on every paint, because the width may have
		// changed and each enumeration is used up by one drawing pass.
		font = FontFactory.createFont(
			new XFDLFontProperties("arial",8,false,false, false,null,1), g2 );
		lineEnum = new LineEnumeration(font, text, r.width);

		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(Color.BLACK);

		g2.setFont(font.getScreenFont());
		g2.drawRect(r.x, r.y, r.width, r.height);
		// Wrapping limits only the width, so the clip hides lines that fall below the rectangle's
		// bottom edge.
		g2.setClip(r.x, r.y, r.width, r.height);

		// The first baseline sits one ascent below the top edge, and each later line is one font
		// height lower.
		int y = r.y + font.getAscent();
		while (lineEnum.hasMoreElements()) {
			g2.drawString((String) lineEnum.nextElement(), r.x, y);
			y += font.getHeight();
		}
	}

	public void mouseDragged(MouseEvent me) {
		Point p = me.getPoint();
		// For example, a drag at 350,220 gives a 250x120 rectangle. A point above or left of the
		// corner clamps to zero.
		r.setSize(Math.max(0, p.x - 100), Math.max(0, p.y - 100));
		repaint();
	}

	public void mouseMoved(MouseEvent me) {
	}

	public static void main(String[] args) {
		// the fonts to measure with, loaded as PPTest loads them
		FontFactory.setDefaultFontName(System.getProperty("defaultFontName", "arial"));
		FontFactory.setFontLocations("c:\\windows\\fonts ; c:\\fonts".split(";"));
		new LineEnumUnitTest();
	}

}
