package com.ZenmeZa.pws.PreProcess.test;

import com.ZenmeZa.DTK;
import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.PreProcess.PreProcessor;
import com.ZenmeZa.pws.font.FontFactory;
import com.ZenmeZa.pws.font.FontList;
import com.ZenmeZa.pws.font.XFDLFont;
import com.ZenmeZa.pws.font.XFDLFontProperties;
import com.ZenmeZa.pws.printing.ApplicationPrefs;
import com.ZenmeZa.pws.printing.PrintEngine;
import com.ZenmeZa.xfdl.FormNodeP;
import com.sun.jimi.core.Jimi;

import java.awt.Graphics2D;

/**
 * PreProcess module test class
 *
 */
public class PPTest {

    /**
     * One shared timer for every test. It prints nothing unless Timer's switch is turned on.
     */
    private static Timer t = new Timer();
    
    static {
		// load the fonts to test with
    	t.start("Loading fonts");
		// "arial" unless -DdefaultFontName names another face of the font folder
		FontFactory.setDefaultFontName(System.getProperty("defaultFontName", "arial"));
		int numFonts =
			FontFactory.setFontLocations(
				"c:\\windows\\fonts ; c:\\fonts".split(";"));
    	t.end("Loading fonts");
		System.out.println("Loaded "+numFonts+" fonts.");
    }
	
	private static void testPrintEngine(FormNodeP form) {
		try {
			
			System.out.println("<<-- testPrintEngine -->>");
			t.start("PrintEngine");
			
			// The node after the form's first child is used as the body.
			FormNodeP formBody = form.getChildren().getNext(); //body
			ApplicationPrefs prefs = new ApplicationPrefs();
			
			PrintEngine pe = new PrintEngine(form, formBody, null, "C:\\", prefs);
			System.out.print("attempting to print form...");
			pe.printForm();
			System.out.println("done");
			
			t.end("PrintEngine");
			System.out.println("<<-- exiting testPrintEngine -->>");
		} catch(UWIException uwie) {
			uwie.printStackTrace();
			System.out.println("Exception in testPrintEngine");
			// Any failure ends the JVM with status -1, so no later option in main runs.
			System.exit(-1);
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Prints twice with a collection in between, so a profiler can compare the first run against
	 * one made after its garbage was cleared.
	 */
	private static void profilePrintEngine(FormNodeP form) {
		try {
			
			FormNodeP formBody = form.getChildren().getNext(); //body
			ApplicationPrefs prefs = new ApplicationPrefs();
			
			PrintEngine pe = new PrintEngine(form, formBody, null, "C:\\", prefs);
			pe.printForm();
			System.gc();
			
			pe = new PrintEngine(form, formBody, null, "C:\\", prefs);
			pe.printForm();
						
		} catch(UWIException uwie) {
			uwie.printStackTrace();
			System.out.println("Exception in testPrintEngine");
			System.exit(-1);
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}	
	
	
	private static void testPreprocessor(FormNodeP form, String filename) 
		throws UWIException {
		
		System.out.println("<<-- testPreprocessor -->>");
		t.start("PreProcess");
				
		PreProcessor pp = new PreProcessor( 
			form,
			filename,
			form.getChildren().getNext() );
		pp.process();

		t.end("PreProcess");

	}
	
	/**
	 * min starts at Long.MAX_VALUE so the first run always sets it. If iterations is 0, the
	 * average divides by zero and throws ArithmeticException.
	 */
	private static void testPreprocessorSpeed(String filename, int iterations) 
		throws UWIException, InterruptedException {
	
		long max = 0;
		long total = 0;
		long min = Long.MAX_VALUE;
		long start;
		
		for(int i = 0; i < iterations; i++) {
			// Each run reads a fresh form outside the timed span, so only process() is measured.
			FormNodeP form = IFSSingleton.getXFDL().readForm(filename,0);
			
			start = System.currentTimeMillis();
			PreProcessor pp = new PreProcessor( 
				form,
				filename,
				form.getChildren().getNext() );
			pp.process();
			long elapsed = System.currentTimeMillis()-start;
			max = Math.max(max, elapsed);
			min = Math.min(min, elapsed);	
			
			// The pause comes after the stop time is taken, so it is not counted in any run.
			Thread.sleep(10000);
			total += elapsed;
						
			// Destroying the form and requesting a collection keeps one run's garbage out of the
			// next.
			form.destroy();
			System.gc();
		}
		System.out.println("PreProcess: min: "+min+" max: "+max+" avg: "+
			total/iterations +"ms.");			
	}
	
	private static void profilePreprocessorSpeed(String filename) throws UWIException {
		// run the preprocessor once for warmup
		FormNodeP form = IFSSingleton.getXFDL().readForm(filename,0);
		PreProcessor pp = new PreProcessor(form, filename, form.getChildren().getNext());
		pp.process();
		form.destroy();
		System.gc();
		
		// create a bunch of forms
		FormNodeP[] forms = new FormNodeP[10];
		for(int i = 0; i<forms.length; i++) 
			forms[i] = IFSSingleton.getXFDL().readForm(filename,0);
		
		// process them
		for(int i = 0; i<forms.length; i++) {
			// All ten forms are read before any is processed, so the processing runs back to back.
			pp = new PreProcessor(forms[i], filename, forms[i].getChildren().getNext());
			pp.process();		
		}
			
		// destroy the forms we just processed
		for(int i = 0; i<forms.length; i++) 
			forms[i].destroy();
		
		// and see what we have left over (if another GC cycle hasn't intervened 
		// in between, we should see the garbage from the forms we just destroyed
		System.gc();
	}
	
	public static void main(String[] args)
		throws NumberFormatException, InterruptedException {
		
		String filename = null;
		FormNodeP form=null;


		// args[0] is always the form file. Options start at index 1.
		if(args.length<1) {
			System.err.println( "Usage: java com.ZenmeZa.pws.PreProcess.test.PPTest filename [options]" );
			System.exit(-1);
		}
		filename = args[0];

		try {
			DTK.initialize("WebformTranslator", "1.2", "6.2");
			
		    // hint the class loader that we're going to need these classes
		    Class jimiC = Jimi.class;  
		    Class xfdlFC = XFDLFont.class;
		    Class g2C = Graphics2D.class;
		    g2C.getClass();   // so that javac doesn't complain that g2C isn't used
		    
			// process all the optional command-line parameters
			if(args.length == 1) {
				// We're being called with no test parameter, so do
				// the default (preprocess) test once for warmup:
				FormNodeP oneAndOnly = IFSSingleton.getXFDL().readForm(filename,0);
				PreProcessor pp = new PreProcessor( 
					oneAndOnly,
					filename,
					oneAndOnly.getChildren().getNext() );
				pp.process();
				oneAndOnly.destroy();
				System.gc();

				// ...but normally it takes a clean form:
				t.start("readForm()");
				form = IFSSingleton.getXFDL().readForm(filename, 0);
				t.end("readForm()");
				testPreprocessor(form, filename);
			} else {
				// Options are handled left to right. Values read by -speed and -fontmetrics are
				// not skipped, so the loop also checks them as options, and they match none. A
				// missing value throws ArrayIndexOutOfBoundsException.
				for(int i = 1; i<args.length; i++) {
					if (args[i].equals("-pe")) {
						// We're going to test the PrintEngine, so read the form:
						t.start("readForm()");
						form = IFSSingleton.getXFDL().readForm(args[0], 0);
						t.end("readForm()");
						
						// test the PrintEngine repeatedly to get an average:
						long startTime = System.currentTimeMillis();
						// With one iteration, the "Average" printed is the time of a single run.
						int iterations = 1; 
						for(int j=0; j<iterations; j++) testPrintEngine(form);
						System.out.println("Average: "+(System.currentTimeMillis()-startTime)/iterations);
						
						System.out.println("exited testPrintEngine normally");
					} else if (args[i].equals("-peprof")) {
						// We're going to profile the PrintEngine, so read the form:
						t.start("readForm()");
						form = IFSSingleton.getXFDL().readForm(args[0], 0);
						t.end("readForm()");
						
						long startTime = System.currentTimeMillis();
						profilePrintEngine(form);
						// This figure is the total time of both prints in profilePrintEngine, not
						// an average.
						System.out.println("Average: "+(System.currentTimeMillis()-startTime));
						
						System.out.println("exited testPrintEngine normally");
					} else if (args[i].equals("-speed")) {
						// We're going to measure the relative speed of
						// the preprocessor, so read the form repeatedly
						// to maximize representativeness:
						int iterations = Integer.parseInt(args[i+1]);
					    testPreprocessorSpeed(filename, iterations);
						
					} else if(args[i].equals("-ppprof")) {
						profilePreprocessorSpeed(filename);
					} else if(args[i].equals("-fontmetrics")) {
						// dump ascent, descent, leading, etc. for a font and 
						// a range of sizes
						writeFontMetrics(args[i+1], Integer.parseInt(args[i+2]), Integer.parseInt(args[i+3]));
						
					}
				}	
			}
		} catch(UWIException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		System.out.println("All tests completed.");
	}
	
	
	// write out font metrics, for testing/comparison purposes
	private static void writeFontMetrics(String fontName, int minSize, int maxSize) {
		FontList fl = new FontList();
		XFDLFont f;
		XFDLFontProperties fp;
		for(int i = minSize; i <= maxSize; i++) {
			fp = new XFDLFontProperties(fontName, i, false, false, false, null, 100663296 );
			f = fl.createFont(fp);
			System.out.println( fontName+"-"+i+"-("+f.getScreenFont().getSize()+
				") ascent "+f.getAscent()+" descent "+f.getDescent()+
				" e-leading "+f.getExternalLeading()+" height "+
				(f.getHeight()-f.getExternalLeading()) );
		}
	}

	static void iterateItems( FormNodeP root ) throws UWIException {
		FormNodeP child;
		child = root.getChildren().getNext().getChildren();
		while (child != null) {
			child = child.getNext();
		}
	}
}
