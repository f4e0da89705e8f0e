/*
 * Loads the per-slot keys from the classpath resource "Slots.key" once, when the class is first
 * used. Each line is split on commas and every trimmed piece is appended, so a key's list position
 * is the slot number Node asks for. Errors during loading are printed and leave the list holding
 * whatever was read before the error.
 */
package com.solnetro.redis.cluster.slot;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SlotKeys {

    private static ArrayList<String> keys = null;

    static {

        // The list is created before loading so that callers see an empty list, not null, if
        // loading fails.
        keys = new ArrayList<>();

        try {

            loadKeys();

        } catch (final Exception e) {

            e.printStackTrace();
        }
    }

    private static void loadKeys() {

        try (final InputStream inputStream = SlotKeys.class.getClassLoader()
                .getResourceAsStream("Slots.key");

             final BufferedReader bufferedReader = new BufferedReader(
                     new InputStreamReader(inputStream))) {

            String line;

            while ((line = bufferedReader.readLine()) != null) {

                // A line such as "a, b" adds "a" and "b" as two entries in that order.
                final String[] keysInOneLine = line.split(",");

                for (final String key : keysInOneLine) {

                    final String trimmedKey = key.trim();

                    keys.add(trimmedKey);
                }
            }

        } catch (final FileNotFoundException e) {

            e.printStackTrace();

        } catch (final IOException e) {

            e.printStackTrace();
        }

    }

    public static String getKeyForSlot(final int slot) {

        // The slot must be between zero and getTotalKeySize minus one, or the list throws
        // IndexOutOfBoundsException.
        return keys.get(slot);
    }

    public static int getTotalKeySize() {

        return keys.size();
    }
}
