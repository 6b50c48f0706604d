/*
 * Chooses Glide image limits, decode format and cache settings from a memory tier fixed once at
 * class load. The static block measures heap headroom in MiB and sets lowMemoryLvl: 0, 1 or 2 for
 * tighter memory, or -1 for normal. The size getters index MAX_WIDTH and MAX_HEIGHT by that tier,
 * and the option builders combine those getters with isOldOS.
 */
package com.nortazo.orange;

import android.os.Build;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.nortazo.orange.utils.RamUtils;

public final class GlideConst {

    private static final int HIGHEST_MAX_WIDTH = 522;
    private static final int HIGHEST_MAX_HEIGHT = 738;

    private static final long LOW_MEMORY_HEAP_SIZE_LV0 = 32;
    private static final long LOW_MEMORY_HEAP_SIZE_LV1 = 64;
    private static final long LOW_MEMORY_HEAP_SIZE_LV2 = 128;

    /**
     * Indexed by lowMemoryLvl, so both arrays need exactly three entries, for levels 0 to 2.
     */
    private static final int[] MAX_WIDTH = {200, 261, 384};
    private static final int[] MAX_HEIGHT = {282, 369, 542};

    /**
     * -1 -> 正常
     * 0~2 -> 低内存级别，数值越小内存越紧张
     */
    private static int lowMemoryLvl;

    static {
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory() / 1048576;
        // Used heap is total minus free; headroom is max minus used. For example, max 256 MiB and
        // used 100 MiB leave 156 MiB, which is above 128, so the RAM and OS checks decide the
        // level.
        long totalMemory = (rt.totalMemory() - rt.freeMemory()) / 1048576;
        long availableMemory = maxMemory - totalMemory;
        if (availableMemory <= LOW_MEMORY_HEAP_SIZE_LV0) {
            // 极度的低内存模式
            lowMemoryLvl = 0;
        } else if (availableMemory <= LOW_MEMORY_HEAP_SIZE_LV1) {
            // 非常低内存模式
            lowMemoryLvl = 1;
        } else if (availableMemory <= LOW_MEMORY_HEAP_SIZE_LV2) {
            // 低内存模式
            lowMemoryLvl = 2;
        } else {
            // Even with ample heap, a low-RAM device drops to level 1 and an older OS to level 2.
            if (RamUtils.isLowRam()) {
                // 低配机器
                lowMemoryLvl = 1;
            } else if (isOldOS()) {
                // 老版本的系统
                lowMemoryLvl = 2;
            } else {
                lowMemoryLvl = -1;
            }
        }
    }

    public static boolean isLowMemoryMode() {
        return lowMemoryLvl != -1;
    }

    public static int getMaxWidth() {
        if (lowMemoryLvl != -1) {
            return MAX_WIDTH[lowMemoryLvl];
        } else {
            return HIGHEST_MAX_WIDTH;
        }
    }

    public static int getMaxHeight() {
        if (lowMemoryLvl != -1) {
            return MAX_HEIGHT[lowMemoryLvl];
        } else {
            return HIGHEST_MAX_HEIGHT;
        }
    }

    public static DecodeFormat getDecodeFormat() {
        // ARGB_8888 is used only at level -1 on an OS newer than Android P; every other case uses
        // RGB_565.
        if (lowMemoryLvl == -1 && !isOldOS()) {
            // 高质量，耗内存
            return DecodeFormat.PREFER_ARGB_8888;
        } else {
            return DecodeFormat.PREFER_RGB_565;
        }
    }

    public static boolean isOldOS() {
        // True for Android 9 (P) and every earlier release.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
    }

    public static RequestOptions defaultRequestOptions() {
        if (lowMemoryLvl == -1 && !isOldOS()) {
            return new RequestOptions()
                    .sizeMultiplier(0.6f)
                    .format(getDecodeFormat())
                    .override(getMaxWidth(), getMaxHeight());
        } else {
            // The reduced path also turns off animation and the memory cache.
            return new RequestOptions()
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .sizeMultiplier(0.6f)
                    .format(getDecodeFormat())
                    .override(getMaxWidth(), getMaxHeight());
        }
    }

    /**
     * Unlike defaultRequestOptions, this always overrides to the highest size, whatever the memory
     * tier.
     */
    public static RequestOptions avatarRequestOptions() {
        if (lowMemoryLvl == -1 && !isOldOS()) {
            return new RequestOptions()
                    .sizeMultiplier(0.6f)
                    .format(getDecodeFormat())
                    .override(HIGHEST_MAX_WIDTH, HIGHEST_MAX_HEIGHT);
        } else {
            return new RequestOptions()
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .sizeMultiplier(0.6f)
                    .format(getDecodeFormat())
                    .override(HIGHEST_MAX_WIDTH, HIGHEST_MAX_HEIGHT);
        }
    }

    public static DiskCacheStrategy defaultDiskCacheStrategy() {
        if (lowMemoryLvl == -1 && !isOldOS()) {
            return DiskCacheStrategy.AUTOMATIC;
        } else {
            return DiskCacheStrategy.RESOURCE;
        }
    }

}
