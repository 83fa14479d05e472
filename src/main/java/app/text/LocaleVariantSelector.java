/*
 * Picks which entry of a locale list to use, based on the Force-Locale property read through the
 * bridge and on the device locale. A forced value of menu, auto-<code>, a plain code, or none
 * selects one of four modes. Codes are then shortened to their two-letter language part where that
 * part is unique, and matched. The result is an entry index, encoded as -1 - index when the choice
 * still has to be confirmed.
 */
package app.text;

import com.sellaza.BCOneAndroid.xyzApplication;
import engine.GameBridge;

public class LocaleVariantSelector implements VariantSelector {

    /**
     * With a single locale the answer is 0 and no property is read. A current value other than -1
     * is kept as it is, and only the confirmation encoding is applied to it.
     */
    @Override
    public int selectVariant(GameBridge bridge, String[] locales, int current,
            boolean acceptDirectly) {
        int result;
        if(locales.length == 1) {
            result = 0;
        }
        else {
            // 1 = menu, 2 = device locale, 3 = device locale then forced one, 4 = forced locale
            int mode;
            String forced = bridge.getProperty("Force-Locale");
            if(current == -1) {
                if(forced == null) {
                    mode = 2;
                }
                else {
                    // The value is lowercased and trimmed before use. After trimming, fewer than
                    // two characters count as no forced locale.
                    String normalized = forced.toLowerCase().trim();
                    if(normalized.length() < 2) {
                        mode = 2;
                    }
                    else if(normalized.equals("menu")) {
                        mode = 1;
                        forced = normalized;
                    }
                    else if(normalized.startsWith("auto-")) {
                        mode = 3;
                        forced = normalized.substring(5);
                    }
                    else {
                        mode = 4;
                        forced = normalized;
                    }
                }

                // shorten codes to their language part when that part is unique
                int idx;
                int other;
                // Rewrites the caller's array in place. For {"en-us","de-de","de-at"} only "en-us"
                // becomes "en", because two entries begin with "de". Entries of two characters or
                // fewer are left alone.
                for(idx = 0; idx < locales.length; ++idx) {
                    if(locales[idx].length() > 2) {
                        String prefix = locales[idx].substring(0, 2);
                        boolean unique = true;
                        for(other = 0; other < locales.length; ++other) {
                            if((idx != other) && (locales[other].startsWith(prefix))) {
                                unique = false;
                                break;
                            }
                        }

                        if(unique) {
                            locales[idx] = prefix;
                        }
                    }
                }

                result = current;
                // Modes 1 to 3 try the device locale first. In menu mode a hit becomes -1 - index,
                // so the menu opens with that entry preselected.
                if(mode == 2 || mode == 3 || mode == 1) {
                    result = findLocaleIndex(locales);
                    if((mode == 1) && (result > -1)) {
                        result = -1 - result;
                    }

                }

                // Because && binds tighter than ||, this runs for mode 4, or for mode 3 when the
                // device locale found nothing. The first entry that the forced code starts with
                // wins, so "de-at" matches a shortened "de".
                if((mode == 4 || mode == 3 && result == -1) && (forced != null)) {
                    other = 0;
                    while(true) {
                        if(other >= locales.length) {
                            break;
                        }
                        else if(forced.startsWith(locales[other])) {
                            result = other;
                            break;
                        }
                        ++other;
                    }
                }

                // A forced code that matches no entry falls back to the device locale.
                if(mode == 4 && result == -1) {
                    result = this.findLocaleIndex(locales);
                }
            }
            else {
                result = current;
            }

            // a negative value asks for the choice to be confirmed; a menu preselection already
            // is one
            if((!acceptDirectly) && (result > -1)) {
                // Example: index 2 becomes -3, and the index is recovered as -1 - value.
                result = -1 - result;
            }
        }

        return result;
    }

    /**
     * Compares the lowercased, trimmed system property microedition.locale with each entry in
     * order and returns the index of the first entry the device locale begins with, or -1. An
     * absent device value, or one shorter than two characters, matches nothing.
     */
    private int findLocaleIndex(String[] locales) {
        int found = -1;
        String locale = xyzApplication.getSystemProperty("microedition.locale");
        if(locale != null) {
            String normalized = locale.toLowerCase().trim();
            int len = normalized.length();
            if(len >= 2) {
                int idx;
                for(idx = 0; idx < locales.length; ++idx) {
                    // An entry that is longer than the device locale and begins with it, ignoring
                    // case, ends the search with -1, even if a later entry would match.
                    if(locales[idx].length() > len && locales[idx].toLowerCase().startsWith(normalized)) {
                        break;
                    }

                    if(normalized.startsWith(locales[idx])) {
                        found = idx;
                        break;
                    }
                }
            }
        }

        return found;
    }
}
