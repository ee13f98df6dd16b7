/*
 * Loads a BMP image through Jimi from a fixed path, waits until it has fully loaded, and copies it
 * into an ARGB buffer with a crossing pair of lines. It then shows the buffered copy at the
 * window's origin and the raw image offset by 100,100 in a 600x600 window. The available decoder
 * types are printed first.
 */
package com.ZenmeZa.pws.PreProcess.test;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiReader;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * PreProcess module test class
 *
 */
public class IMGTest extends JFrame {
	
	Image 	image;
	BufferedImage bimg;
	
	IMGTest() throws Exception {

		this.setDefaultCloseOperation(EXIT_ON_CLOSE);

		String[] decoderTypes = Jimi.getDecoderTypes();
		for(int i=0;i<decoderTypes.length;i++) {
			System.out.println(decoderTypes[i]);
		}
	
		JimiReader reader = Jimi.createJimiReader("c:\\fromform");
		reader.setMimeType("image/bmp");
		image = reader.getImage();	
		
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(image,0);
		// Until loading ends, getWidth(null) and getHeight(null) can return -1, and the
		// BufferedImage below would reject those sizes. An interrupt here is ignored.
		try { mt.waitForAll(); } catch (InterruptedException ie) {}
		
		
		bimg = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
	
		Graphics2D g = (Graphics2D)bimg.getGraphics();
		g.drawLine(0,0,100,100);
		// The first line is drawn before the image, so opaque image pixels hide it. The second
		// line stays on top.
		g.drawImage(image, 0, 0, null);
		g.drawLine(100,0,0,100);
		
		setSize(600,600);
		setVisible(true);
				
	}

	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		
		g2.drawImage(bimg, 0, 0, null);
		g2.drawImage(image, 100, 100, null);		
	}	
		
		
	public static void main(String[] args) throws Exception {
		new IMGTest();
		
	}
	
}
