/*
 * Classifies the device's memory once, when the class loads, from the total RAM read out of
 * /proc/meminfo, and answers later queries from that cached level.
 */
package com.nortazo.orange.utils;

import java.io.RandomAccessFile;

public final class RamUtils {
    private static final long LOW_RAM_LV0 = 2L * 1024;
    private static final long LOW_RAM_LV1 = 3L * 1024 + 4;

    private static int lowRamLvl;

    static {
        // check ram size on startup then store the result for later use
        long ramSize = getRamSizeInMB();

        // Level 0 means up to 2048 MB and level 1 up to 3076 MB; anything larger, or unreadable,
        // gives -1. For example, 3897388 kB is 3806 MB, so the device is not low on memory.
        if (ramSize != -1L) {
            if (ramSize <= LOW_RAM_LV0) {
                lowRamLvl = 0;
            } else if (ramSize <= LOW_RAM_LV1){
                lowRamLvl = 1;
            } else {
                lowRamLvl = -1;
            }
        } else {
            lowRamLvl = -1;
        }
    }

    public static long getRamSizeInMB() {
        long ramSize;
        try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
            // Takes the first line, which on Linux is the MemTotal entry in kB, keeps digits and
            // dots, and divides by 1024. Any read or parse failure returns -1.
            ramSize = Long.parseLong(reader.readLine().replaceAll("[^\\d.]", ""));
            ramSize /= 1024;
        } catch (Exception e) {
            // unknown
            ramSize = -1L;
        }

        return ramSize;
    }

    public static boolean isLowRam() {
        // Levels 0 and 1 both count as low.
        return lowRamLvl != -1;
    }

}
