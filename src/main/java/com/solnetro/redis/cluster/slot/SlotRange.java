/*
 * Parses a slot token such as "0-5460" into minSlot 0 and maxSlot 5460; a single number like "42"
 * gives 42 for both.
 */
package com.solnetro.redis.cluster.slot;

public class SlotRange {

    public int minSlot;
    public int maxSlot;

    public SlotRange(final String range) {

        final String[] array = range.split("-");

        maxSlot = minSlot = Integer.parseInt(array[0].trim());

        if (array.length > 1) {
            maxSlot = Integer.parseInt(array[1].trim());
        }
    }

    @Override
    public String toString() {
        return "SlotRange{" +
                "minSlot=" + minSlot +
                ", maxSlot=" + maxSlot +
                '}';
    }
}
