/*
 * Checks two SRUtils helpers in isolation. compareVersions compares the parts as numbers, so 1.10
 * is newer than 1.9, and a shorter version with equal leading parts (1.2 against 1.2.0) counts as
 * older. extractYoutubeId takes the id from watch, youtu.be, embed and v links, stopping before &
 * or ?, and returns an empty string for other URLs.
 */
package com.dalvovo.sr.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SRUtilsTest {

    @Test
    public void compareVersionsComparesPartsAsNumbers() {
        assertEquals(0, SRUtils.compareVersions("4.1.5", "4.1.5"));
        assertEquals(1, SRUtils.compareVersions("4.2.0", "4.1.5"));
        assertEquals(1, SRUtils.compareVersions("1.10", "1.9"));
        assertEquals(-1, SRUtils.compareVersions("1.2", "1.2.0"));
        assertEquals(-1, SRUtils.compareVersions("3.9.9", "4.1.5"));
    }

    @Test
    public void extractYoutubeIdFindsTheIdInEachLinkForm() {
        assertEquals("abc_12", SRUtils.extractYoutubeId("https://www.youtube.com/watch?v=abc_12&t=5"));
        assertEquals("x-Y9", SRUtils.extractYoutubeId("https://youtu.be/x-Y9"));
        assertEquals("q1", SRUtils.extractYoutubeId("https://www.youtube.com/embed/q1?autoplay=1"));
        assertEquals("z2", SRUtils.extractYoutubeId("https://www.youtube.com/v/z2"));
        assertEquals("", SRUtils.extractYoutubeId("https://example.org/page"));
    }
}
