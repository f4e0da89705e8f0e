/*
 * Unit checks for the utility classes: time formatting and parsing, string field extraction,
 * number appending, double rounding, IPv4 conversion, gzip folder unzipping, two object pools, a
 * time-bounded FIFO cache, OS detection from os.name and a reversible string encryption. Each test
 * works on its own local objects or temp folder. The OS test is the exception: it changes a
 * JVM-wide system property and restores it in finally.
 */
package com.solnetro.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.util.ObjectPool;
import com.solnetro.utils.bytearray.ByteArray;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.encryption.EncryptionDecryption;
import com.solnetro.utils.file.FileUnzip;
import com.solnetro.utils.ip.IPConvert;
import com.solnetro.utils.memory.Pool;
import com.solnetro.utils.memory.TimeoutFIFOCache;
import com.solnetro.utils.string.StringBuilderUtil;
import com.solnetro.utils.string.StringUtil;
import com.solnetro.utils.time.TimeFormatter;
import com.solnetro.utils.time.TimeParser;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @Test
    void timeFormatterAndParserAgree() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so the calendar holds exactly 2024-03-05 14:07:09.042
        // in the default time zone.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 5, 14, 7, 9);
        calendar.set(Calendar.MILLISECOND, 42);
        TimeFormatter formatter = new TimeFormatter();
        assertEquals("2024-03-05 14:07:09.042", formatter.getFormattedTime(calendar, "yyyy-MM-dd HH:mm:ss.SSS"));
        assertEquals("05 Mar 24", formatter.getFormattedTime(calendar, "dd MMM yy"));
        assertEquals("March 2024", formatter.getFormattedTime(calendar, "MMMM yyyy"));
        // A lone "y" still prints the full year, and "hh" is the 12-hour clock, so 14 prints as
        // 02; at midnight hh gives 12 and HH gives 00.
        assertEquals("2024/03/05 02:07", formatter.getFormattedTime(calendar, "y/MM/dd hh:mm"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals("12:07 00:07", formatter.getFormattedTime(calendar, "hh:mm HH:mm"));
        calendar.set(Calendar.HOUR_OF_DAY, 14);

        // The parsed text has no milliseconds, so it equals the calendar's time minus its 42 ms.
        long time = new TimeParser().getLongTime("2024-03-05 14:07:09", "yyyy-MM-dd HH:mm:ss");
        assertEquals(calendar.getTimeInMillis() - 42, time);
        assertEquals("2024-03-05 14:07:09", formatter.getFormattedTime(time, "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    void stringParsingAndNumbers() {
        String message = "type: 12; from: alice ;to:bob; ts=-300";
        // A value runs from just after the key to the next end marker and is trimmed unless the
        // WithoutTrim form is used: "from:" gives " alice " raw and "alice" trimmed. A missing key
        // gives null.
        assertEquals("alice", StringUtil.parseString(message, "from:", ";"));
        assertEquals(" alice ", StringUtil.parseStringWithoutTrim(message, "from:", ";"));
        // The char form takes several possible end characters; here ';' ends "bob".
        assertEquals("bob", StringUtil.parseString(message, "to:", ';', ','));
        assertNull(StringUtil.parseString(message, "cc:", ";"));
        // The number parsers read after the key, past the space and including a sign, giving 12
        // and -300.
        assertEquals(12, StringUtil.parseInteger(message, "type:"));
        assertEquals(-300L, StringUtil.parseLong(message, "ts="));
        // The index form parses characters 0 up to 2 of "2024", end exclusive, giving 20.
        assertEquals(20, StringUtil.parseInteger("2024", 0, 2));
        // The span from the key up to, not including, the end marker is replaced by the new text,
        // so "from: alice " becomes "from: carol" and the rest is unchanged.
        assertEquals("type: 12; from: carol;to:bob; ts=-300",
                StringUtil.replaceString(message, "from:", ";", "from: carol"));
        List<String> values = new ArrayList<>();
        // Collects every value between repeated start and end markers, in order of appearance.
        StringUtil.parseStringCyclic("<a>1</a><a>2</a>", "<a>", "</a>", values);
        assertEquals(List.of("1", "2"), values);
        assertEquals("abc", StringUtil.trim("--abc--", '-'));
        // Counts the run of 'M' starting at index 5: "yyyy-MMM" has three.
        assertEquals(3, StringUtil.getConsecutiveCharCount("yyyy-MMM", 'M', 5));
        assertTrue(StringUtil.isEqual(null, null));
        assertFalse(StringUtil.isEqual("a", null));

        // appendNumber pads 7 with zeros to three digits; the MinDigit form keeps the sign of -12;
        // the MaxDigit form keeps only the last two digits of 12345, giving 45.
        assertEquals("007", StringBuilderUtil.appendNumber(new StringBuilder(), 7, 3).toString());
        assertEquals("-12", StringBuilderUtil.appendNumberForMinDigit(new StringBuilder(), -12, 1).toString());
        assertEquals("45", StringBuilderUtil.appendNumberForMaxDigit(new StringBuilder(), 12345, 2).toString());

        // Without a method, 3.14159 to three places gives 3.142 and -2.375 to two gives -2.38,
        // away from zero; FLOOR cuts 2.349 to 2.34 and CEILING lifts 2.341 to 2.35.
        assertEquals(3.142, new DoubleFormatter(3).formatDouble(3.14159));
        assertEquals(-2.38, new DoubleFormatter(2).formatDouble(-2.375));
        assertEquals(2.34, new DoubleFormatter(2, DoubleFormatter.RoundingMethod.FLOOR).formatDouble(2.349));
        assertEquals(2.35, new DoubleFormatter(2, DoubleFormatter.RoundingMethod.CEILING).formatDouble(2.341));
    }

    @Test
    void ipConvertsBetweenTextNumberAndBytes() {
        long ip = IPConvert.stringToLong("192.168.10.1");
        assertEquals(0xC0A80A01L, ip);
        assertEquals("192.168.10.1", IPConvert.longToIp(ip));
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 10, 1}, IPConvert.longToBytes(ip));
    }

    @Test
    void unzipsTheGzipFilesOfAFolder(@TempDir Path folder) throws Exception {
        // Only ".gz" files are expanded, with the suffix dropped from the output name, so
        // "beta.txt.gz" becomes "beta.txt". "gamma" has no suffix and is skipped, and the unzip
        // call creates the output folder itself.
        Path zipped = Files.createDirectories(folder.resolve("zipped"));
        for (String name : new String[]{"alpha", "beta.txt"}) {
            try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(zipped.resolve(name + ".gz").toFile()))) {
                out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        Files.writeString(zipped.resolve("gamma"), "not gzip");
        Path unzipped = folder.resolve("unzipped");
        assertTrue(FileUnzip.unzipAllFiles(zipped.toString(), unzipped.toString()));
        assertEquals("content of alpha", Files.readString(unzipped.resolve("alpha")));
        assertEquals("content of beta.txt", Files.readString(unzipped.resolve("beta.txt")));
        assertFalse(Files.exists(unzipped.resolve("gamma")));
    }

    @Test
    void poolsReuseAndCapTheirObjects() {
        // With capacity 1, one of the two returned objects is kept and the other is counted by
        // getInstanceNotSavedCount. The kept one, first, comes back with length 0, so pooled
        // objects are cleared on their way through.
        Pool<ByteArray> pool = new Pool<>(ByteArray.class, 1);
        ByteArray first = pool.getNewObject();
        ByteArray second = pool.getNewObject();
        first.append("used");
        pool.returnToPool(first);
        pool.returnToPool(second);
        assertEquals(2, pool.getInstanceCreated());
        assertEquals(1, pool.getInstanceNotSavedCount());
        ByteArray reused = pool.getNewObject();
        assertSame(first, reused);
        assertEquals(0, reused.getLength());

        // The pool creates new instances when empty (three handed out, size 0) and keeps at most
        // two returned ones, even ones that did not come from it.
        ObjectPool<StringBuilder> objectPool = new ObjectPool<>(StringBuilder.class, 2);
        StringBuilder a = objectPool.getInstance();
        objectPool.getInstance();
        objectPool.getInstance();
        assertEquals(0, objectPool.getCurrentPoolSize());
        objectPool.returnInstance(a);
        objectPool.returnInstance(new StringBuilder());
        objectPool.returnInstance(new StringBuilder());
        assertEquals(2, objectPool.getCurrentPoolSize());
    }

    @Test
    void timeoutCacheDropsOnlyExpiredEntriesInOrder() throws Exception {
        // Re-putting b returns its old value 2 and renews its time, so after the 300 ms sleep only
        // a and d are past the 200 ms limit; refreshCache removes them and returns their values in
        // insertion order, leaving b and c.
        TimeoutFIFOCache<String, Integer> cache = new TimeoutFIFOCache<>(200);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("d", 4);
        Thread.sleep(300);
        cache.put("c", 3);
        assertEquals(2, cache.put("b", 20));
        assertEquals(List.of(1, 4), cache.refreshCache());
        assertNull(cache.get("a"));
        assertEquals(3, cache.get("c"));
        assertEquals(2, cache.size());
    }

    @Test
    void osTypeFollowsTheOsName() {
        // os.name is JVM-wide, so the original value is saved and put back in finally even if an
        // assertion fails.
        String osName = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Linux");
            // getOsType reads the property on every call, and "Linux" maps to UBUNTU.
            assertEquals(OSDetector.OsType.UBUNTU, OSDetector.getOsType());
            System.setProperty("os.name", "Mac OS X");
            assertEquals(OSDetector.OsType.MAC_OS, OSDetector.getOsType());
            System.setProperty("os.name", "Windows 11");
            assertEquals(OSDetector.OsType.WINDOWS, OSDetector.getOsType());
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    void encryptionRoundTrips() {
        // The number must not appear in the ciphertext, and decrypt must return the exact input.
        String encrypted = EncryptionDecryption.encrypt("account 12345");
        assertFalse(encrypted.contains("12345"));
        assertEquals("account 12345", EncryptionDecryption.decrypt(encrypted));
    }
}
