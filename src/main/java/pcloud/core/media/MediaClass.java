/*
 * Media kinds named in each item's mediaClass key; MediaItem falls back to UNKNOWN.
 */
package pcloud.core.media;

public enum MediaClass {
    UNKNOWN, IMAGE, AUDIO, VIDEO, DOCUMENT
}
