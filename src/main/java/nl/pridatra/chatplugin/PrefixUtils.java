package nl.pridatra.chatplugin;

import java.util.Locale;

final class PrefixUtils {
    private PrefixUtils() {
    }

    static String normalizePrefix(String raw) {
        // Null or blank input returns "" without a reset code.
        String base = raw == null ? "" : raw.stripTrailing();
        if (base.isEmpty()) {
            return "";
        }
        // Make sure the prefix ends with a lowercase "&r" reset code, followed by a single space
        String lower = base.toLowerCase(Locale.ROOT);
        if (lower.endsWith("&r")) {
            // Rewrites "&R" in place rather than appending a second reset, so "VIP&R" becomes
            // "VIP&r ".
            base = base.substring(0, base.length() - 2) + "&r";
        } else {
            base = base + "&r";
        }
        return base + " ";
    }
}
