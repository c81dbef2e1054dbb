/*
 * Reordering the constants changes which format each already stored code means.
 */
package util;

/**
 * The image formats a screenshot can be saved in. The stored format code is the ordinal:
 * PNG 0, JPG 1, WEBP 2.
 */
public enum ScreenshotFormat {
    PNG,
    JPG,
    WEBP
}
