package com.mirafen.collation;

/**
 * Matches text against a pattern in which '?' stands for any one character and '*' for any run
 * of characters; '~' makes the next character literal. Case is ignored.
 */
public class WildcardMatcher {
    public WildcardMatcher() {
    }

    /** True when the whole text matches the whole pattern. */
    public boolean matches(String text, String pattern) {
        if (text == null || pattern == null) {
            return text == pattern;
        }
        return match(text, 0, pattern, 0);
    }

    private static boolean same(char a, char b) {
        return a == b || Character.toUpperCase(a) == Character.toUpperCase(b)
            || Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    private boolean match(String t, int ti, String p, int pi) {
        // the last '*' seen and the text position it is tried from, to back off to
        int starP = -1;
        int starT = -1;
        while (ti < t.length()) {
            if (pi < p.length()) {
                char c = p.charAt(pi);
                if (c == '*') {
                    starP = ++pi;
                    starT = ti;
                    continue;
                }
                if (c == '?') {
                    pi++;
                    ti++;
                    continue;
                }
                if (c == '~' && pi + 1 < p.length()) {
                    c = p.charAt(pi + 1);
                    if (same(c, t.charAt(ti))) {
                        pi += 2;
                        ti++;
                        continue;
                    }
                } else if (same(c, t.charAt(ti))) {
                    pi++;
                    ti++;
                    continue;
                }
            }
            if (starP < 0) {
                return false;
            }
            pi = starP;
            ti = ++starT;
        }
        while (pi < p.length() && p.charAt(pi) == '*') {
            pi++;
        }
        return pi == p.length();
    }
}
