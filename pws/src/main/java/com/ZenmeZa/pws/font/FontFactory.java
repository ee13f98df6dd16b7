/*
 * Keeps a process-wide registry of fonts loaded from configured directories, keyed by lowercase
 * font name, plus per-family VDMX tables for bold, italic and bold-italic faces. setFontLocations
 * replaces the directory list, reloads both maps and resolves the default font; createFont looks
 * up a record by canonical name, falls back to the default, then picks the style-specific metrics
 * before building an XFDLFont. The static initializer runs with no locations, so the maps exist
 * but stay empty until setFontLocations is called. A new default name only takes effect at the
 * next setFontLocations.
 */
package com.ZenmeZa.pws.font;

import com.ZenmeZa.error.UWIRuntimeException;
import com.ZenmeZa.pws.font.vdmx.VDMXParser;
import com.ZenmeZa.pws.font.vdmx.VDMXTable;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The FontFactory is responsible for maintaining the set of installed fonts and their metrics.
 */
public class FontFactory {
	/**
	 * Stays empty until setFontLocations runs, so the static load finds no files.
	 */
	private static File[] fontLocations = new File[0];
	private static final String[] fontTypes = new String[] { ".otf", ".ttf" };

	/**
	 * Maps the lowercase full font name, and for plain faces also the lowercase family name, to a
	 * FontRecord.
	 */
	private static Map fontMap;
	/**
	 * Maps the family prefix of a styled face name to its FontMetricsRecord; plain faces never add
	 * entries here.
	 */
	private static Map metricsMap;

	private static String defaultFontName = "arial";
	/**
	 * Both defaults stay null until setFontLocations resolves them.
	 */
	private static FontRecord defaultFontRecord;
	private static FontMetricsRecord defaultMetricsRecord;

	static { //We populate it automagically the first time it might be needed
		loadFonts();
	}

	/**
	 * Entries are trimmed, and those that are not existing directories are dropped. The return
	 * value is the fontMap size, which counts family aliases as well as files. The throw for a
	 * missing default comes after the locations and maps have already been replaced.
	 */
	public static int setFontLocations(String[] loc) {
		List outputList = new ArrayList();
		for (int lindex = 0; lindex < loc.length; lindex++) {
			File locationFile = new File(loc[lindex].trim());
			if (locationFile.exists() && locationFile.isDirectory()) {
				outputList.add(locationFile);
			}
		}
		fontLocations = (File[])outputList.toArray(new File[outputList.size()]);

		int ret = loadFonts();
		defaultFontRecord = (FontRecord)fontMap.get(defaultFontName);
		defaultMetricsRecord = (FontMetricsRecord)metricsMap.get(defaultFontName);
		if (defaultFontRecord == null) {
			throw new UWIRuntimeException("Default font (" + defaultFontName + ") couldn't be found.");
		}

		return ret;
	}

	public static void setDefaultFontName(String name) {
		// Lowercased to match the map keys.
		defaultFontName =  name.toLowerCase();
	}

	public static XFDLFont createFont(XFDLFontProperties properties, Graphics2D g2d) {
		FontRecord record = null;
		FontMetricsRecord mRecord = null;

		// An unknown canonical name falls back to the default record and the default name's
		// metrics entry.
		record = (FontRecord)fontMap.get(properties.getCanonicalName());
		if (record == null) {
			record = defaultFontRecord;
			mRecord = defaultMetricsRecord;
		} else {
			mRecord = (FontMetricsRecord)metricsMap.get(properties.getCanonicalName());
		}

		VDMXTable metrics = null;
		// Plain requests, and styled requests whose slot was never filled, use the VDMX table of
		// the record itself.
		if (mRecord != null) {
			if (properties.isBold() && properties.isItalic()) {
				metrics = mRecord.boldItalicVDMX;
			} else if (properties.isBold()){
				metrics = mRecord.boldVDMX;
			} else if (properties.isItalic()) {
				metrics = mRecord.italicVDMX;
			}
		}
		if (metrics == null) {
			metrics = record.vdmx;
		}

		return new XFDLFont(properties, record.font, metrics, g2d);
	}

	/**
	 * Rebuilds both maps from scratch on each call. Only files ending in .otf or .ttf, in any
	 * case, are read, and files that fail to load as a font are skipped.
	 */
	private static int loadFonts() {
		fontMap = new HashMap(256);
		metricsMap = new HashMap(256);

		for (int i = 0; i < fontLocations.length; i++) {
			File[] files = fontLocations[i].listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name) {
					for (int index = 0; index < fontTypes.length; index++) {
						if (name.toLowerCase().endsWith(fontTypes[index].toLowerCase())) {
							return true;
						}
					}
					return false;
				}
			});

			for (int index = 0; index < files.length; index++) {
				BufferedInputStream bufferedInput = null;
				Font font = null;
				String name = null;
				try {
					bufferedInput = new BufferedInputStream(new FileInputStream(files[index]));
					font = Font.createFont(Font.TRUETYPE_FONT, bufferedInput);
					name = font.getFontName();
				} catch (FontFormatException ffe) {
					// intentional no-op
				} catch (IOException ioe) {
					// intentional no-op
				} finally {
					if (bufferedInput != null) {
						try {
							bufferedInput.close();
						} catch (IOException e) {
							//No problem in our case
						}
					}
				}

				// font and name are either both set or both left null by the try block.
				if (font != null && name != null) {
					String lcasename = name.toLowerCase();
					addFont(files[index], font, lcasename);
				}
			}
		}

		return fontMap.size();
	}

	private static void addFont(File file, Font font, String lcasename) {
		// The first file seen under a given lowercase name wins, and later files with that name
		// are ignored.
		if (fontMap.get(lcasename) == null) {
			// " demibold" is searched only when " bold" is absent, and " oblique" only when "
			// italic" is absent. Example: "arial bold italic" gives bold at 5, italic at 10, and
			// family "arial".
			int bold = lcasename.indexOf(" bold");
			boolean isDemi = false;
			if (bold == -1) {
				bold = lcasename.indexOf(" demibold");
				isDemi = bold != -1;
			}
			int italic = lcasename.indexOf(" italic");
			if (italic == -1) {
				italic = lcasename.indexOf(" oblique");
			}

			String familyName = null;
			// The family is the text before whichever style marker comes first.
			if (bold != -1 && italic != -1) {
				if (bold < italic) {
					familyName = lcasename.substring(0, bold);
				} else {
					familyName = lcasename.substring(0, italic);
				}
			} else if (bold != -1) {
				familyName = lcasename.substring(0, bold);
			} else if (italic != -1) {
				familyName = lcasename.substring(0, italic);
			}

			VDMXTable metrics = VDMXParser.parseFont(file);

			if (familyName != null) {
				FontMetricsRecord record = (FontMetricsRecord)metricsMap.get(familyName);
				if (record == null) {
					record = new FontMetricsRecord();
					metricsMap.put(familyName, record);
				}

				// A demibold face only fills a slot that no true bold face has taken
				if (bold != -1 && italic != -1) {
					// A true bold face always takes the slot, but a demibold face only fills an
					// empty one. So "x demibold" then "x bold" leaves the bold table, and the
					// reverse order does too.
					if (!isDemi || record.boldItalicVDMX == null) {
						record.boldItalicVDMX = metrics;
					}
				} else if (bold != -1) {
					if (!isDemi || record.boldVDMX == null) {
						record.boldVDMX = metrics;
					}
				} else if (italic != -1) {
					// Each later italic or oblique face overwrites this slot.
					record.italicVDMX = metrics;
				}
			}

			FontRecord record = new FontRecord(font, metrics);
			fontMap.put(lcasename, record);
			// Plain faces are also registered under their family name in the default locale,
			// unless that key is already taken.
			String altFamily = font.getFamily(Locale.getDefault()).toLowerCase();
			if (fontMap.get(altFamily) == null && bold == -1 && italic == -1) fontMap.put(altFamily, record);
		}
	}
}
