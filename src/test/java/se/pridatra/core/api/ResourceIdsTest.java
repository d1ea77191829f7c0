package se.pridatra.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.gps.Core;
import se.pridatra.gps.ConfigProperties;
import se.pridatra.util.Utils;

/** The text table: every number the code looks up has a text, with the placeholders its caller fills. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /** A number as the code hands it to the lookup, directly, in a choice, or chosen in a switch first. */
    private static final Pattern CALL = Pattern.compile(
            "(lookupString|Utils\\s*\\.\\s*getString|(?<![.\\w])getString|formatMessage)\\s*\\(\\s*(\\d+)");
    private static final Pattern CHOICE = Pattern.compile("lookupString\\s*\\([^()]*\\?\\s*(\\d+)\\s*:\\s*(\\d+)\\s*\\)");
    private static final Pattern SWITCHED = Pattern.compile("\\b(resId|textId|key)\\s*=\\s*(\\d+)\\s*;");

    /** The core's settings as they were before the test, given back after it. */
    private ConfigProperties settings;

    @Before
    public void setUp() {
        ((Application) RuntimeEnvironment.getApplication()).initCore();
        settings = Core.getInstance().settings;
    }

    @After
    public void tearDown() {
        Core.getInstance().settings = settings;
    }

    @Test
    public void everyLookedUpNumberHasItsText() throws IOException {
        // number -> placeholders its callers fill (0, 1 or 2)
        TreeMap<Integer, Integer> wanted = new TreeMap<Integer, Integer>();
        List<Path> files = new ArrayList<Path>();
        try (Stream<Path> s = Files.walk(Paths.get("src/main/java/se/pridatra"))) {
            s.filter(p -> p.toString().endsWith(".java")).forEach(files::add);
        }
        for (Path file : files) {
            String src = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            boolean utils = file.endsWith("util/Utils.java");
            Matcher m = CALL.matcher(src);
            while (m.find()) {
                if (m.group(1).equals("getString") && !utils) continue; // a Context's getString takes R ids
                int fills = m.group(1).equals("formatMessage") ? arguments(src, m.end()) - 1 : 0;
                wanted.merge(Integer.valueOf(m.group(2)), fills, Math::max);
            }
            m = CHOICE.matcher(src);
            while (m.find()) {
                wanted.merge(Integer.valueOf(m.group(1)), 0, Math::max);
                wanted.merge(Integer.valueOf(m.group(2)), 0, Math::max);
            }
            if (src.contains("lookupString(resId)") || src.contains("lookupString(textId)")
                    || src.contains("formatMessage(textId") || src.contains("lookupString(key)")) {
                m = SWITCHED.matcher(src);
                while (m.find()) wanted.merge(Integer.valueOf(m.group(2)), 0, Math::max);
            }
        }
        assertTrue(wanted.size() > 150);
        List<String> missing = new ArrayList<String>();
        for (java.util.Map.Entry<Integer, Integer> e : wanted.entrySet()) {
            String text = Utils.getString(e.getKey());
            if (text.startsWith("Invalid resourceId") || text.isEmpty()
                    || (e.getValue() >= 1 && !text.contains("%1")) || (e.getValue() == 2 && !text.contains("%2"))) {
                missing.add(e.getKey() + "=" + text);
            }
        }
        assertEquals("[]", missing.toString());
    }

    /** The number of arguments of the call whose first argument ends at from. */
    private static int arguments(String src, int from) {
        int count = 1;
        for (int i = from, depth = 0; depth >= 0; i++) {
            char c = src.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) count++;
        }
        return count;
    }

    @Test
    public void errorMessagesShowTheirTexts() {
        Core.getInstance().settings = new ConfigProperties(new CountingDataInputStream(
                "configSmsNumber: 72000\n".getBytes(StandardCharsets.UTF_8), false));
        assertEquals("The request failed. Check your connection and try again.", Utils.errorMessage((byte) -10, null));
        assertEquals("Your account is not active.\n\nPlease contact Navigator support.", Utils.errorMessage((byte) 61, null));
        assertEquals("No valid activation. To activate, send an SMS to 72000.\n\nYour licence could not be activated.",
                Utils.errorMessage((byte) 68, null));
    }
}
