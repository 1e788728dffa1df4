package com.pellelix.islamic.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class MoshufUtilsTest {
    @Test
    fun imagePageUrlsFollowEachMushafsNaming() {
        assertEquals("http://api.mushaf-host.example/images/mushaf/1200/page001.png",
            MoshufUtils.getMoshufPagePath(MoshufUtils.HAFS_IMG, 1, true))
        // the carousel passes array positions (minus = false): position 4 is SHAMRALY, whose files start at 002 with no prefix
        assertEquals("http://api.mushaf-host.example/images/mushaf/shamraly-images/002.png",
            MoshufUtils.getMoshufPagePath(4, 1, false))
        assertEquals(521, MoshufUtils.getMoshufSize(MoshufUtils.SHAMRALY))
        // the Urdu pages are named with four digits, 0007 to 1763
        assertEquals("http://api.mushaf-host.example/images/mushaf/Urdu/1000.jpg",
            MoshufUtils.getMoshufPagePath(MoshufUtils.URDU, 994, true))
    }
}
