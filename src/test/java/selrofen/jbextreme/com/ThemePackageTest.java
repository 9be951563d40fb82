/*
 * Robolectric tests that check the built theme package against itself: every generated R constant
 * maps back to its own resource name, the manifest's theme element and its meta-data point at the
 * expected resources, the theme style resolves windowBackground like the platform theme, and each
 * redirections file resolves to theme resources. All tests share one application context, its
 * Resources and its package name. They read XML with pull parsers, which the helper advances tag
 * by tag.
 */
package selrofen.jbextreme.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ThemePackageTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Namespace of the theme element's own attributes; namespaced lookups match only attributes in
     * it.
     */
    private static final String PLUTO = "http://www.w3.org/2001/pluto.html";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();
    private final String pkg = context.getPackageName();

    /** Moves the parser to the next start tag of that name; fails at the end of the document. */
    private static XmlResourceParser to(XmlResourceParser parser, String tag) throws Exception {
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals(tag)) {
                // Returns the same parser, so a second call searches on from the first match
                // instead of restarting.
                return parser;
            }
        }
        // An AssertionError makes a missing tag fail the test rather than returning a parser at
        // END_DOCUMENT.
        throw new AssertionError("no <" + tag + ">");
    }

    @Test
    public void everyConstantNamesItsOwnResource() throws Exception {
        int count = 0;
        // getClasses yields R's public nested classes, one per resource type; the static fields
        // are read with getInt(null).
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // For example, R.drawable.preview must name pkg:drawable/preview.
                String name = pkg + ":" + type.getSimpleName() + "/" + field.getName();
                assertEquals(name, res.getResourceName(field.getInt(null)));
                count++;
            }
        }
        // The total pins the number of constants, so an added or dropped resource fails even when
        // every name matches.
        assertEquals(1590, count);
    }

    @Test
    public void manifestThemeEntryResolves() throws Exception {
        XmlResourceParser theme = to(context.getAssets().openXmlResourceParser("AndroidManifest.xml"), "theme");
        assertEquals("Templatebread", theme.getAttributeValue(PLUTO, "themeId"));
        // getAttributeResourceValue falls back to 0 when the attribute is absent or not a
        // reference, and no resource ID is 0, so a missing attribute fails.
        assertEquals(R.string.theme_name, theme.getAttributeResourceValue(PLUTO, "name", 0));
        assertEquals(R.style.Templatebread, theme.getAttributeResourceValue(PLUTO, "styleId", 0));
        assertEquals(R.drawable.preview, theme.getAttributeResourceValue(PLUTO, "preview", 0));
        assertEquals(R.drawable.wallpaper, theme.getAttributeResourceValue(PLUTO, "wallpaperImage", 0));
        // Searching on from the theme tag means meta-data must come after it in the manifest.
        XmlResourceParser meta = to(theme, "meta-data");
        assertEquals("com.tmobile.theme.redirections", meta.getAttributeValue(ANDROID, "name"));
        assertEquals(R.xml.redirections, meta.getAttributeResourceValue(ANDROID, "resource", 0));
    }

    @Test
    public void styleResolvesThePlatformThemeAttributes() {
        Resources.Theme platform = res.newTheme();
        platform.applyStyle(android.R.style.Theme, true);
        Resources.Theme theme = res.newTheme();
        theme.applyStyle(R.style.Templatebread, true);
        TypedValue expected = new TypedValue();
        TypedValue actual = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final resource that
        // both themes must share.
        assertTrue(platform.resolveAttribute(android.R.attr.windowBackground, expected, true));
        assertTrue(theme.resolveAttribute(android.R.attr.windowBackground, actual, true));
        assertEquals(expected.resourceId, actual.resourceId);
    }

    @Test
    public void everyRedirectionIsFoundAndResolves() throws Exception {
        Map<String, Integer> redirected = new HashMap<>();
        XmlResourceParser list = res.getXml(R.xml.redirections);
        int packages = 0;
        while (list.next() != XmlPullParser.END_DOCUMENT) {
            // Only package-redirections start tags count; end tags, text and other elements are
            // skipped.
            if (list.getEventType() != XmlPullParser.START_TAG || !list.getName().equals("package-redirections")) {
                continue;
            }
            String name = list.getAttributeValue(ANDROID, "name");
            int file = list.getAttributeResourceValue(ANDROID, "resource", 0);
            // The file must be named after the package with dots turned into underscores, for
            // example com.android.browser to xml/com_android_browser.
            assertEquals(name, file, res.getIdentifier(name.replace('.', '_'), "xml", pkg));
            XmlResourceParser items = res.getXml(file);
            while (items.next() != XmlPullParser.END_DOCUMENT) {
                if (items.getEventType() == XmlPullParser.START_TAG && items.getName().equals("item")) {
                    // The key joins the package and item names, for example "com.android.browser
                    // drawable/ic_launcher_browser", as the lookups below expect.
                    String item = name + " " + items.getAttributeValue(null, "name");
                    // substring(1) drops the text's first character, so the rest, TYPE/NAME, goes
                    // to getIdentifier with a null type; 0 means it resolved nowhere.
                    int id = res.getIdentifier(items.nextText().substring(1), null, pkg);
                    assertNotEquals(item, 0, id);
                    // put overwrites, so a duplicate item name in one package keeps its last ID.
                    redirected.put(item, id);
                }
            }
            packages++;
        }
        // A fixed count of package-redirections entries, so an added or dropped package fails.
        assertEquals(62, packages);
        assertEquals(R.drawable.com_android_browser_ic_launcher_browser,
                (int) redirected.get("com.android.browser drawable/ic_launcher_browser"));
        assertEquals(R.color.bright_foreground_dark, (int) redirected.get("android color/bright_foreground_dark"));
        // The longer file name claims a drawable: fancywidget redirects base, never pro_base.
        assertEquals(R.drawable.com_anddoes_fancywidget_pro_base,
                (int) redirected.get("com.anddoes.fancywidget drawable/base"));
        assertFalse(redirected.containsKey("com.anddoes.fancywidget drawable/pro_base"));
        // Every drawable but the theme's own and the unclaimed is redirected somewhere.
        List<String> unclaimed = Arrays.asList("icon", "preview", "wallpaper", "wallpaper_1", "wallpaper_1_small",
                "wallpaper_2", "wallpaper_2_small", "wallpaper_3", "wallpaper_3_small", "com_android_voice_icon");
        // Each drawable must be a redirection target exactly when it is absent from unclaimed.
        for (Field field : R.drawable.class.getFields()) {
            assertEquals(field.getName(), !unclaimed.contains(field.getName()),
                    redirected.containsValue(field.getInt(null)));
        }
    }
}
