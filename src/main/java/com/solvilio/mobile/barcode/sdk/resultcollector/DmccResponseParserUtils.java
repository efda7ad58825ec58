/*
 * Regex scans that pull numeric id attributes from result and image elements, used to link XML
 * results and graphics to the results and images they name. Both patterns need the element name,
 * whitespace, then id, optional spaces around the equals sign, and a double-quoted run of digits.
 * An id in single quotes, or with another attribute before it, is not matched. The sets drop
 * duplicate ids.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the result and image ids out of READ_XML and IMAGE_GRAPHICS (SVG) results.
 */
public class DmccResponseParserUtils {
    private static final Pattern RESULT_ID = Pattern.compile("<result\\s+id\\s*=\\s*\"(\\d+)\"");
    private static final Pattern IMAGE_ID = Pattern.compile("<image\\s+id\\s*=\\s*\"(\\d+)\"");

    public static class XmlIds {
        public final HashSet<Integer> containedResultIds = new HashSet<>();
        public final HashSet<Integer> referredImageIds = new HashSet<>();
    }

    public static class SvgIds {
        /** -1 when the graphics refer to no image. */
        public int referredImageId = -1;
        public final HashSet<Integer> referredResultIds = new HashSet<>();
    }

    /** Every result element is a contained result, every image element a referred image. */
    public static XmlIds extractIdsFromReadXml(String xml) {
        XmlIds ids = new XmlIds();
        addAll(RESULT_ID.matcher(xml), ids.containedResultIds);
        addAll(IMAGE_ID.matcher(xml), ids.referredImageIds);
        return ids;
    }

    /** The first image element is the referred image; every result element a referred result. */
    public static SvgIds extractIdsFromSvg(String svg) {
        SvgIds ids = new SvgIds();
        Matcher image = IMAGE_ID.matcher(svg);
        // Only the first image element counts: in <image id="4"> followed by <image id="5">,
        // referredImageId is 4.
        if (image.find())
            ids.referredImageId = Integer.parseInt(image.group(1));
        addAll(RESULT_ID.matcher(svg), ids.referredResultIds);
        return ids;
    }

    private static void addAll(Matcher matcher, HashSet<Integer> ids) {
        // Integer.parseInt throws NumberFormatException for a run of digits beyond int range.
        while (matcher.find())
            ids.add(Integer.parseInt(matcher.group(1)));
    }
}
