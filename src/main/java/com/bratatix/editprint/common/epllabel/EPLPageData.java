/*
 * Holds a page's EPL print settings and its variable and counter tables, and turns an item's EPL
 * string into the text it shows. splitSingleEPLStringToEPLStringDataFieldList breaks a string into
 * quoted constant fields and token fields, and combineEPLStringDataFieldListToSingleEPLString
 * joins them back with the same quoting. translate splits the string and keeps constant and
 * unknown fields as written. It fills variable and counter tokens from the maps through justify,
 * and formats clock tokens with SimpleDateFormat patterns that toJavaPattern builds from the TD
 * and TT formats.
 */
package com.bratatix.editprint.common.epllabel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The print settings of a page and its variables and counters. The date and time formats are EPL2
 * TD and TT format strings: y4, y2, me, mn and dd for the date, h, m and s for the time.
 */
public class EPLPageData {
    /**
     * lookingAt takes the longest match at the current place, so V12 is one token while V123
     * splits into V12 and the text 3.
     */
    private static final Pattern TOKEN = Pattern.compile("V[0-9]{1,2}|C[0-9]|T[DTYyMdhms]");

    public int m_printSpeed_inchPerSecond = 3;
    public int m_printDensity = 8;
    public boolean m_upsideDownPrint = false;
    public boolean m_cutPaper = false;
    public String m_dateVariableValueFormat = "y4-me-dd";
    public String m_timeVariableValueFormat = "h:m:s";
    public int m_printCopies = 1;
    /**
     * Keyed by number, the digits after V or C in a token; EPLUtils rebuilds both maps keyed by
     * each entry's own number field.
     */
    public Map<Integer, EPLCounter> m_counterMap = new HashMap<Integer, EPLCounter>();
    public Map<Integer, EPLVariable> m_variableMap = new HashMap<Integer, EPLVariable>();

    public static class EPLCounter {
        public int m_counterNumber;
        public String m_counterPrompt = "";
        public String m_counterValue = "1";
        public int m_counterIncrement = 1;
        public int m_fieldMaximumLength = 10;
        public char m_fieldJustification = 'N';
        public char m_fieldFillChar = ' ';
    }

    public static class EPLVariable {
        public int m_variableNumber;
        public String m_variablePrompt = "";
        public String m_variableValue = "";
        public int m_fieldMaximumLength = 20;
        public char m_fieldJustification = 'N';
        public char m_fieldFillChar = ' ';
    }

    /**
     * Constant text is read between double quotes, where \" and \\ stand for a quote and a
     * backslash; everything outside quotes is read as tokens.
     */
    public static List<EPLStringDataField> splitSingleEPLStringToEPLStringDataFieldList(String str) {
        List<EPLStringDataField> fields = new ArrayList<EPLStringDataField>();
        int i = 0;
        while (str != null && i < str.length()) {
            if (str.charAt(i) == '"') {
                StringBuilder text = new StringBuilder();
                // Skips the opening quote.
                i++;
                while (i < str.length() && str.charAt(i) != '"') {
                    // A backslash is dropped and the character after it is kept as is, so \" does
                    // not end the text; a lone backslash at the very end is kept.
                    if (str.charAt(i) == '\\' && i + 1 < str.length()) {
                        i++;
                    }
                    text.append(str.charAt(i++));
                }
                // Skips the closing quote; a missing one just ends the string, so "abc with no
                // closing quote becomes the text abc.
                i++;
                fields.add(new EPLStringDataField(0, text.toString()));
            } else {
                Matcher matcher = TOKEN.matcher(str).region(i, str.length());
                int end = str.indexOf('"', i);
                if (end < 0) end = str.length();
                // A token at this place becomes a field of its own. Otherwise the field runs to
                // the next quote or to the end, so abcV0 stays one field, which translate prints
                // unchanged.
                if (matcher.lookingAt()) end = matcher.end();
                fields.add(new EPLStringDataField(1, str.substring(i, end)));
                i = end;
            }
        }
        return fields;
    }

    public static String combineEPLStringDataFieldListToSingleEPLString(List<EPLStringDataField> fields) {
        StringBuilder str = new StringBuilder();
        for (EPLStringDataField field : fields) {
            if (field.m_fieldType == 0) {
                // Backslashes are escaped before quotes so that the backslashes added for quotes
                // are not doubled; splitting the result gives back the same constant text.
                str.append('"').append(field.m_fieldContent.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else {
                str.append(field.m_fieldContent);
            }
        }
        return str.toString();
    }

    /**
     * True for V0..V99, C0..C9, TD, TT, TY, Ty, TM, Td, Th, Tm and Ts.
     */
    public static boolean checkFormat(String token) {
        // Unlike the lookingAt used in splitting, matches needs the whole token, so V123 or a null
        // token gives false.
        return token != null && TOKEN.matcher(token).matches();
    }

    /**
     * The text an item shows for its EPL string, with the variables', counters' and clock's
     * current values.
     */
    public String translate(Object itemData) {
        if (!(itemData instanceof EPLStringData)) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // One Date serves the whole string, so TD and TT in the same string come from the same
        // instant.
        Date now = new Date();
        for (EPLStringDataField field : splitSingleEPLStringToEPLStringDataFieldList(((EPLStringData) itemData).m_str)) {
            String content = field.m_fieldContent;
            // Type-1 fields that are not tokens, such as abcV0, are shown as written.
            if (field.m_fieldType == 0 || !checkFormat(content)) {
                text.append(content);
            } else if (content.charAt(0) == 'V') {
                // checkFormat has made the digits safe to parse; V07 and V7 both look up variable
                // 7, and an unknown number leaves the token text itself.
                EPLVariable variable = m_variableMap.get(Integer.parseInt(content.substring(1)));
                text.append(variable == null ? content : justify(variable.m_variableValue, variable.m_fieldMaximumLength, variable.m_fieldJustification, variable.m_fieldFillChar));
            } else if (content.charAt(0) == 'C') {
                EPLCounter counter = m_counterMap.get(Integer.parseInt(content.substring(1)));
                text.append(counter == null ? content : justify(counter.m_counterValue, counter.m_fieldMaximumLength, counter.m_fieldJustification, counter.m_fieldFillChar));
            } else {
                text.append(formatClock(content, now));
            }
        }
        return text.toString();
    }

    private String formatClock(String token, Date now) {
        String pattern;
        // The second letter picks the pattern; the default can only be 's', because TOKEN admits
        // no other letter.
        switch (token.charAt(1)) {
            case 'D':
                pattern = toJavaPattern(m_dateVariableValueFormat, new String[]{"y4", "y2", "me", "mn", "dd"}, new String[]{"yyyy", "yy", "MM", "MMM", "dd"});
                break;
            case 'T':
                pattern = toJavaPattern(m_timeVariableValueFormat, new String[]{"h", "m", "s"}, new String[]{"HH", "mm", "ss"});
                break;
            case 'Y':
                pattern = "yyyy";
                break;
            case 'y':
                pattern = "yy";
                break;
            case 'M':
                pattern = "MM";
                break;
            case 'd':
                pattern = "dd";
                break;
            case 'h':
                pattern = "HH";
                break;
            case 'm':
                pattern = "mm";
                break;
            default:
                pattern = "ss";
                break;
        }
        // A fixed locale keeps digits and month names the same on every device.
        return new SimpleDateFormat(pattern, Locale.US).format(now);
    }

    private static String toJavaPattern(String eplFormat, String[] eplParts, String[] javaParts) {
        StringBuilder pattern = new StringBuilder();
        int i = 0;
        // At each place the EPL parts are tried in order and the first that starts there is taken.
        // "y4-me-dd" becomes yyyy'-'MM'-'dd and "h:m:s" becomes HH':'mm':'ss.
        next:
        while (eplFormat != null && i < eplFormat.length()) {
            for (int p = 0; p < eplParts.length; p++) {
                if (eplFormat.startsWith(eplParts[p], i)) {
                    pattern.append(javaParts[p]);
                    i += eplParts[p].length();
                    continue next;
                }
            }
            // Any other character is quoted so SimpleDateFormat reads it as literal text, and an
            // apostrophe is doubled, which is its literal form.
            char c = eplFormat.charAt(i++);
            pattern.append(c == '\'' ? "''" : "'" + c + "'");
        }
        return pattern.toString();
    }

    /**
     * Cuts the value to maxLength and pads it with the fill character: 'L' left-justified, 'R'
     * right-justified, 'C' centred, 'N' not padded.
     */
    private static String justify(String value, int maxLength, char justification, char fill) {
        if (value == null) value = "";
        // A maxLength of 0 or less leaves the value uncut and unpadded; a longer value is cut even
        // when the justification pads nothing.
        if (maxLength <= 0) return value;
        if (value.length() > maxLength) return value.substring(0, maxLength);
        // For example, "7" at length 4 with fill '0' gives "0007" for 'R', "7000" for 'L' and
        // "0700" for 'C', where the odd unit of padding goes to the right.
        int pad = maxLength - value.length();
        switch (justification) {
            case 'L':
                return value + repeat(fill, pad);
            case 'R':
                return repeat(fill, pad) + value;
            case 'C':
                return repeat(fill, pad / 2) + value + repeat(fill, pad - pad / 2);
            default:
                return value;
        }
    }

    private static String repeat(char c, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) s.append(c);
        return s.toString();
    }
}
