/*
 * Counts how often each resource name is requested, in a static map shared across the process, and
 * turns the counts for string resources into a report. increment records one lookup.
 * getResourceCounts reads the map, returns the most used entries as text and writes the full list
 * to a file.
 */
package global.ibuild.libraries;

import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ResourceCounter {

    /**
     * Maps each resource name to its number of lookups; a name absent from the map has never been
     * counted.
     */
    private static Map<String, Integer> TAG_COUNTS = new HashMap<>();

    /**
     * Synchronized so that two threads incrementing the same name cannot lose a count.
     */
    public synchronized static void increment(String tag) {
        Integer count = TAG_COUNTS.get(tag);
        TAG_COUNTS.put(tag, count == null ? 1 : count + 1);
        if ("global.ibuild:string/available".equals(tag)) {
            System.out.println("Found it!");
        }
    }

    /**
     * Lists the most used string resources (up to 50, each used more than once) and writes
     * the counts of all string resources to a file in the override properties directory.
     *
     * @return resource usage information as a String for reports.
     */

    public static String getResourceCounts() {

        int resourcesShown = 0;

        List<Pair> resourceUsageCounts = new Vector<>();
        for (String tag : TAG_COUNTS.keySet()) {
            if (tag.contains(":string/")) {
                Pair p = new Pair(tag, TAG_COUNTS.get(tag));
                resourceUsageCounts.add(p);
            }
        }

        // Highest count first; equal counts fall back to alphabetical order of the name.
        Collections.sort(resourceUsageCounts, (a, b) -> {
            int compare_counts = Integer.compare(a.count, b.count);
            return compare_counts == 0 ? a.string.compareTo(b.string) : -compare_counts;
        });
        StringBuilder sb = new StringBuilder("\n\nResource usage counts\n=====================");
        for (Pair p : resourceUsageCounts) {
            // The list is sorted by descending count, so the first entry with count 1 or less ends
            // the report; no later entry is higher.
            if (p.count <= 1) break;
            sb.append("\n");
            sb.append(p.string);
            sb.append(": ");
            sb.append(p.count);
            if (++resourcesShown >= 50) {
                break;
            }
        }

        try {
            // The millisecond timestamp gives each call its own file; entries counted once are
            // written too.
            String fileName = "resource-usage-data-" + new Date().getTime() + ".txt";
            File impFile = new File(SessionManager.overridePropertiesDir(), fileName);
            FileWriter fWriter = new FileWriter(impFile);
            for (Pair p : resourceUsageCounts) {
                fWriter.append("\n");
                fWriter.append(p.string);
                fWriter.append(": ");
                fWriter.append(Integer.toString(p.count));
            }
            fWriter.close();
        } catch (Exception e) {
            // A failed write is ignored and the report is still returned.
            Utils.ignoreException(e);
        }

        return sb.toString();
    }

    // Simple pair class
    private static class Pair {
        String string;
        Integer count;

        Pair(String s, Integer c) {
            string = s;
            count = c;
        }
    }
}
