/*
 * Stand-in for the outside IP location service that LocationHelper calls (part of the replacement
 * web server in stubs/server). It looks a caller's address up in a small tab-separated table file,
 * stubs/locations.tsv by default, instead of a real location database.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Address -> country and city, read from a table file with one "address TAB country TAB city"
 * line per address; lines starting with '#' and blank lines are skipped.
 */
public class LocationTable {

    /**
     * System property naming the table file; relative paths resolve against the working
     * directory, which is the project directory under Maven.
     */
    public static final String FILE_PROPERTY = "myoutfits.locations_file";
    public static final String DEFAULT_FILE = "stubs/locations.tsv";

    private final Map<String, String[]> entries = new ConcurrentHashMap<>();

    /**
     * Reads the table named by {@link #FILE_PROPERTY} (default {@link #DEFAULT_FILE}). A missing
     * file gives an empty table, so every lookup fails.
     */
    public static LocationTable load() {
        LocationTable table = new LocationTable();
        File file = new File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
        if (!file.isFile()) {
            System.out.println("[stubserver] location table " + file.getAbsolutePath() + " not found; every lookup fails");
            return table;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] columns = line.split("\t", -1);
                if (columns.length >= 2) {
                    table.put(columns[0].trim(), columns[1].trim(), columns.length > 2 ? columns[2].trim() : "");
                }
            }
        } catch (IOException e) {
            System.out.println("[stubserver] could not read location table " + file + ": " + e);
        }
        return table;
    }

    /**
     * Adds or replaces one address.
     */
    public void put(String address, String country, String city) {
        entries.put(address, new String[]{country, city});
    }

    /**
     * @return {country, city} for the address, or null when the table does not hold it
     */
    public String[] lookup(String address) {
        return entries.get(address);
    }
}
