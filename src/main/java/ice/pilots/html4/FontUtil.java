/*
 * Turns style settings into AWT font metrics and computes scaled font sizes in fixed point, where
 * 256 stands for 1.0. The metrics, size and family methods call initFonts first, which reads the
 * screen resolution and the toolkit family list once. Metrics are cached in one shared table keyed
 * by face, style and size, which only clearMetricsCache empties.
 */
package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;

class FontUtil {

    /**
     * Toolkit family names set by initFonts; getFontMetrics uses style.fontFace directly as an
     * index into it.
     */
    private static String[] fontFamilies;

    /**
     * this lists the substrings to look for in a family name, each followed
     * by its AWT equivalent
     */
    private final static String[] _families = new String[] {
        "monospace",
        "Monospaced",
        "sansserif",
        "SansSerif",
        "sans-serif",
        "SansSerif",
        "helvetica",
        "SansSerif",
        "arial",
        "SansSerif",
    };

	static int minSize = 4;
	private static Hashtable metricsCache = new Hashtable();
	static int baseSize = 10;
	static float screenResolution = 120;
	static int defaultFamilyIndex = 0;
	static boolean initialized = false;
    /**
     * computeFontSize multiplies baseSize by one entry and shifts right by 8; e.g. index 3 with
     * baseSize 10 gives 4420 >> 8 = 17.
     */
    private static  final int[] sizeScales = new int[] {
        256, //x^0
        307, //x^1 (e.g. 307/256 = 1.2)
        369, //x^2
        442, //x^3
        531, //x^4
        637, //x^5
        764  //x^6
    };  

	static FontMetrics getFontMetrics(Style style) {
		if (!initialized)
			initFonts();

		// Face starts at bit 18, style sits in bits 16-17 and size in the low 16 bits, so keys
		// stay distinct while style is below 4 and size below 65536.
		Integer key = new Integer((style.fontFace << 18) +
		                          (style.fontStyle << 16)+ style.fontSize);
		FontMetrics metrics = (FontMetrics)metricsCache.get(key);

		if (metrics != null)
			return metrics;

		Font font = new Font(fontFamilies[style.fontFace],
		                     style.fontStyle, style.fontSize);

		metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
		metricsCache.put(key, metrics);

		return metrics;
	}

	/**
	 * 
	 * @param growFactor +1 => grow one font step, -1 decrease one font step
	 * @param size size to scale
	 * @return grown size
	 */
	static int scaleByStep(int growFactor, int size) {
        int newSize = size;
		if (!initialized)
			initFonts();
        if (growFactor == 0)   
            return newSize;
		if (growFactor < 0) {
			for (; growFactor < 0; growFactor++) {
                // Integer truncation at each step; e.g. size 12 with growFactor -1 gives 3072 /
                // 307 = 10.
                newSize = newSize * 256/307;
			}
		}
		else if (growFactor > 0) {
			for (; growFactor > 0; growFactor--) {
                // E.g. size 10 with growFactor +1 gives 3070 >> 8 = 11.
                newSize = newSize * 307 >> 8;
			}
		}
		if (newSize < minSize)
			newSize = minSize;
		return newSize;
	}
	
	static int computeFontSize(int fontSizeIndex, int factor) {
		if (!initialized)
			initFonts();
		if (fontSizeIndex < 0)
			fontSizeIndex = 0;
		else if (fontSizeIndex > 6) {
            fontSizeIndex = 6;
		}
        int size = baseSize * sizeScales[fontSizeIndex] >>8;

		// A factor of 256 leaves the size unchanged, so the minSize floor applies only when
		// another factor rescales it.
		if (factor != 256) {
			size = size * factor >> 8;
			if (size < minSize)
				size = minSize;
		}
		return size;
	}

	static void clearMetricsCache() {
		metricsCache.clear();
	}

	static int findFamilyIndex(String name) {
		int defaultFamily = 0;

		if (!initialized)
			initFonts();

		name = name.toLowerCase();
		String match = null;

		/** first get mapped matches */
		for (int i = 0; i < _families.length; i += 2) {
			// The first substring found wins, so "Arial Narrow" maps to SansSerif. Names that
			// match nothing fall back to Serif, and a mapped name missing from the toolkit list
			// yields index 0.
			if (name.indexOf(_families[i]) >= 0) {
				match = _families[i + 1];
				break;
			}
		}

		if (match == null)
			match = "Serif";

		for (int i = 0; i < fontFamilies.length; i++) {
			if (fontFamilies[i].equals(match)) {
				defaultFamily = i;
				break;
			}
		}
		return defaultFamily;
	}

	static float getScreenResolution2() {
		if (!initialized)
			initFonts();

		return screenResolution;
	}

	static void initFonts() {
		if (initialized)
			return;

		screenResolution = Toolkit.getDefaultToolkit()
		                          .getScreenResolution();

		fontFamilies = Toolkit.getDefaultToolkit().getFontList();

		// The flag must be set before findFamilyIndex runs, because findFamilyIndex calls
		// initFonts itself while the flag is false.
		initialized = true;
		defaultFamilyIndex = findFamilyIndex("SansSerif");
	}
}
