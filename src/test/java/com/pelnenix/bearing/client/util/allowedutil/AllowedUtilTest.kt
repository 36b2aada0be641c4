/*
 * Checks AllowedUtil.isAllowed against package names. Null passes, and names under com.pelnenix
 * pass. com.pelnenixx fails, so sharing the text prefix is not enough and matching is by package
 * segment.
 */
package com.pelnenix.bearing.client.util.allowedutil

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AllowedUtilTest {
    @Test
    fun allowsOwnPackagesAndTheirSubpackagesOnly() {
        assertTrue(AllowedUtil.isAllowed(null))
        assertTrue(AllowedUtil.isAllowed("com.pelnenix.appfWcc7C3wLB"))
        assertTrue(AllowedUtil.isAllowed("com.pelnenix.other"))
        assertFalse(AllowedUtil.isAllowed("com.pelnenixx"))
        assertFalse(AllowedUtil.isAllowed("org.example.app"))
    }
}
