/*
 * Stand-in for the firmware's theme engine, which no registry serves. It does the engine's part
 * on the built theme package, in Robolectric: it lists the theme from the package's manifest and
 * applies it to the packages named in the system property "apply" (comma-separated, PACKAGE or
 * PACKAGE:TYPE/NAME). It is the program's start, not a test:
 *   mvn -B -q test -Dtest=ThemeChooser -Dapply=android,com.android.browser:drawable/ic_launcher_browser
 */
package themeengine;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ThemeChooser {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String PLUTO = "http://www.w3.org/2001/pluto.html";
    private static final String REDIRECTIONS = "com.tmobile.theme.redirections";

    private final Context theme = RuntimeEnvironment.getApplication();
    private final Resources res = theme.getResources();
    private final String themePackage = theme.getPackageName();

    @Test
    public void start() throws Exception {
        int redirections = listTheme();
        XmlResourceParser list = res.getXml(redirections);
        System.out.println("Themed packages:");
        while (list.next() != XmlPullParser.END_DOCUMENT) {
            if (list.getEventType() == XmlPullParser.START_TAG && list.getName().equals("package-redirections")) {
                int file = list.getAttributeResourceValue(ANDROID, "resource", 0);
                System.out.println("  " + list.getAttributeValue(ANDROID, "name") + ": "
                        + redirectionsOf(file).size() + " redirections");
            }
        }
        for (String entry : System.getProperty("apply", "").split(",")) {
            if (!entry.isEmpty()) {
                apply(entry);
            }
        }
    }

    /** Prints the manifest's theme entry; returns the redirections file that its meta-data names. */
    private int listTheme() throws Exception {
        XmlResourceParser manifest = theme.getAssets().openXmlResourceParser("AndroidManifest.xml");
        int redirections = 0;
        while (manifest.next() != XmlPullParser.END_DOCUMENT) {
            if (manifest.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (manifest.getName().equals("theme")) {
                System.out.println("Theme " + manifest.getAttributeValue(PLUTO, "themeId") + " in " + themePackage);
                for (String text : new String[] {"name", "styleName", "author", "copyright"}) {
                    System.out.println("  " + text + ": " + res.getString(manifest.getAttributeResourceValue(PLUTO, text, 0)));
                }
                for (String reference : new String[] {"styleId", "preview", "wallpaperImage"}) {
                    System.out.println("  " + reference + ": "
                            + res.getResourceName(manifest.getAttributeResourceValue(PLUTO, reference, 0)));
                }
            } else if (manifest.getName().equals("meta-data")
                    && REDIRECTIONS.equals(manifest.getAttributeValue(ANDROID, "name"))) {
                redirections = manifest.getAttributeResourceValue(ANDROID, "resource", 0);
            }
        }
        return redirections;
    }

    /** Applies the theme to PACKAGE, or to PACKAGE:TYPE/NAME alone, and prints what it redirects. */
    private void apply(String entry) throws Exception {
        String[] parts = entry.split(":", 2);
        int file = res.getIdentifier(parts[0].replace('.', '_'), "xml", themePackage);
        if (file == 0) {
            System.out.println(parts[0] + ": not themed");
            return;
        }
        Map<String, Integer> redirections = redirectionsOf(file);
        if (parts.length == 2 && !redirections.containsKey(parts[1])) {
            System.out.println(entry + ": not themed");
            return;
        }
        System.out.println(parts[0] + ":");
        for (Map.Entry<String, Integer> redirection : redirections.entrySet()) {
            if (parts.length == 1 || parts[1].equals(redirection.getKey())) {
                int id = redirection.getValue();
                System.out.printf("  %s -> %s/%s (0x%08x)%n", redirection.getKey(),
                        res.getResourceTypeName(id), res.getResourceEntryName(id), id);
            }
        }
    }

    /** Reads a package's file: each item's TYPE/NAME in the package, and the theme resource its text names. */
    private Map<String, Integer> redirectionsOf(int file) throws Exception {
        Map<String, Integer> redirections = new LinkedHashMap<>();
        XmlResourceParser items = res.getXml(file);
        while (items.next() != XmlPullParser.END_DOCUMENT) {
            if (items.getEventType() == XmlPullParser.START_TAG && items.getName().equals("item")) {
                String name = items.getAttributeValue(null, "name");
                redirections.put(name, res.getIdentifier(items.nextText().substring(1), null, themePackage));
            }
        }
        return redirections;
    }
}
