// Stands in for a library that no registry serves: a compiled regular expression with named groups, handed on to java.util.regex.
package com.google.code.regex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class NamedPattern {

    private final Pattern pattern;
    private final List<String> groupNames;

    private NamedPattern(String regex) {
        this.groupNames = Collections.unmodifiableList(groupNames(regex));
        for (String name : groupNames)
            regex = regex.replace("(?<" + name + ">", "(?<" + javaName(name) + ">").replace("\\k<" + name + ">", "\\k<" + javaName(name) + ">");
        this.pattern = Pattern.compile(regex);
    }

    /** The group's name in java.util.regex, which takes letters and digits only, where a name may hold an underscore (an index such as invoice_no). */
    static String javaName(String name) {
        return name.replace("_", "U95x");
    }

    public static NamedPattern compile(String regex) {
        return new NamedPattern(regex);
    }

    public NamedMatcher matcher(CharSequence input) {
        return new NamedMatcher(pattern.matcher(input), groupNames);
    }

    /**
     * The names of the (?<name>...) groups in the order they appear, skipping escaped characters, quoted
     * sections and character classes.
     */
    private static List<String> groupNames(String regex) {
        List<String> names = new ArrayList<>();
        int classDepth = 0;
        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);
            if (c == '\\') {
                if (regex.startsWith("Q", i + 1)) {
                    int end = regex.indexOf("\\E", i + 2);
                    i = end < 0 ? regex.length() : end + 1;
                } else {
                    i++;
                }
            } else if (c == '[') {
                classDepth++;
            } else if (c == ']' && classDepth > 0) {
                classDepth--;
            } else if (classDepth == 0 && regex.startsWith("(?<", i) && i + 3 < regex.length()
                    && Character.isLetter(regex.charAt(i + 3))) {
                int end = regex.indexOf('>', i + 3);
                if (end > 0) names.add(regex.substring(i + 3, end));
            }
        }
        return names;
    }
}
