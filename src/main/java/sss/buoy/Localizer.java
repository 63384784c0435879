/*
 * Loads key=value text tables from classpath resources lang/<code>.lang, resolved next to Buoy,
 * and looks up texts. Lookups fall back from the chosen language to English and then to the key
 * itself. The English table is built by the field initializer before the constructor loads the
 * chosen language.
 */
package sss.buoy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class Localizer {
    final HashMap<String,String> defaultStrings = parseLang("en");
    HashMap<String,String> localizedStrings = new HashMap<>();
    public Localizer(String lang) {
        localizedStrings = parseLang(lang);
    }

    private HashMap<String,String> parseLang(String lang) {
        HashMap<String,String> strings = new HashMap<>();
        try (InputStreamReader in = new InputStreamReader(Objects.requireNonNull(Buoy.class.getResourceAsStream("lang/"+lang+".lang")), StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(in)) {
            List<String> entries = bufferedReader.lines().toList();
            for (String e: entries) {
                if(e.startsWith("#")) continue;
                // Splitting on every '=' keeps only the text before a second '=', so "a=b=c"
                // stores "b". Lines without '=', including blank ones, throw and are skipped.
                String[] s = e.split("=");
                try {
                    strings.put(s[0], s[1]);
                }catch (Exception ignored) {

                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        // %S prints the language code in upper case.
        Utils.consolePrintln(String.format("Parsed language: %S", lang));
        return strings;
    }

    public String getString(String id) {
        // A localized key with an empty value returns the id itself, not the English text.
        if(localizedStrings.containsKey(id)) { return localizedStrings.get(id).isEmpty() ? id : localizedStrings.get(id);}
        else return defaultStrings.getOrDefault(id, id);
    }

}
