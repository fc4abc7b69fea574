/*
 * Checks how study progress recorded through PlatformInterface is stored and synced. It reads the
 * records back with queryUpdateRecords and counts raw rows through the app's content provider.
 * Each recording is expected to add to the class and chapter totals and to multiply the coins
 * still to be earned by 0.9. syncUpdateRecords is expected to write server rows only where no
 * local change is pending. The platform comes from a launcher opened per test instance, and JUnit
 * builds one instance per test.
 */
package com.elrotro.mgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.net.Uri;

import com.elrotro.mgarden.utils.platform.PlatformInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StudyRecordsTest {
    private final PlatformInterface platform = LauncherTest.openLauncher().platform;

    /**
     * Counts the rows of the named provider table whose uid equals uid. The cursor is closed in
     * finally, so it is released even when getCount throws.
     */
    static int count(String table, String uid) {
        Cursor c = MGardenApplication.instance.getContentResolver().query(
                Uri.parse("content://com.elrotro.song.huawei.provider/" + table), null, "uid = ?", new String[]{uid}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Builds a map from alternating keys and values, so record("uid", "u1") gives {uid=u1}. A
     * repeated key keeps its last value, and an odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the unpaired key.
     */
    public static Map<String, String> record(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void recordingProgressAddsUpAndLowersCoins() {
        // The session starts one minute ago and lasts 60000 ms, a whole minute, and the same
        // session is recorded twice to see how the two add up.
        long start = System.currentTimeMillis() - 60000;
        platform.recordStudyProgress("u1", "c1", start, 60000);
        platform.recordStudyProgress("u1", "c1", start, 60000);

        Map<String, List<Map<String, String>>> records = platform.queryUpdateRecords("u1");
        Map<String, String> cls = records.get("cls").get(0);
        // Two recordings of class c1 are expected to update one row, not make two.
        assertEquals(1, records.get("cls").size());
        assertEquals("2", cls.get("u_cls_total_times"));
        assertEquals("81", cls.get("u_cls_coin_can_get"));   // 100 * 0.9, then * 0.9 again
        assertEquals("1110", cls.get("u_cls_unlock_exp"));   // 2 * 50 + 1000 + 10 per minute studied
        assertEquals("1", cls.get("is_need_sync"));
        Map<String, String> ch = records.get("chs").get(0);
        assertEquals("ch1", ch.get("u_ch_id"));
        assertEquals("2", ch.get("u_ch_total_times"));
        assertEquals("81", ch.get("u_ch_coin_can_get"));
        // Two calls are expected to leave two rows in each of the three log tables, one per call.
        assertEquals(2, count("rec_ch", "u1"));
        assertEquals(2, count("rec_class", "u1"));
        assertEquals(2, count("ch_coin", "u1"));
    }

    @Test
    public void syncOverwritesOnlyRowsWithNothingPending() {
        // Starts a local, unsynced row for class pending. Its zero-length session still lowers the
        // coins to 90 (100 * 0.9), which the sync below must keep.
        platform.recordStudyProgress("u1", "pending", System.currentTimeMillis(), 0);
        // The first chapter row also carries a key that is not a column, which the sync must drop;
        // the second aims at the pending class.
        List<Map<String, String>> chs = Arrays.asList(
                record("uid", "u1", "u_cls_id", "c1", "u_ch_id", "ch1", "u_ch_coin_can_get", "50", "not_a_column", "x"),
                record("uid", "u1", "u_cls_id", "pending", "u_ch_id", "ch1", "u_ch_coin_can_get", "50"));
        // The first sync brings chapter ch1 of c1 at 50 coins and class c1 at 4 coins; the row for
        // class pending is left as it is.
        platform.syncUpdateRecords(chs, Collections.singletonList(record("uid", "u1", "u_cls_id", "c1", "u_cls_coin_can_get", "4")));
        // A second sync with no class list overwrites c1's chapter again, to 60, since nothing is
        // pending on it.
        platform.syncUpdateRecords(Collections.singletonList(
                record("uid", "u1", "u_cls_id", "c1", "u_ch_id", "ch1", "u_ch_coin_can_get", "60")), null);

        Map<String, List<Map<String, String>>> records = platform.queryUpdateRecords("u1");
        assertEquals(2, records.get("chs").size());
        for (Map<String, String> ch : records.get("chs")) {
            assertFalse(ch.containsKey("not_a_column"));
            if (ch.get("u_cls_id").equals("c1")) {
                assertEquals("60", ch.get("u_ch_coin_can_get"));   // the server's row, overwritten
                assertEquals("0", ch.get("is_need_sync"));
            } else {
                assertEquals("90", ch.get("u_ch_coin_can_get"));   // local progress kept
            }
        }

        // coins never drop below 3
        platform.recordStudyProgress("u1", "c1", System.currentTimeMillis(), 0);
        // Class c1 held the synced 4 coins; one recording would make that 4 * 0.9 = 3.6, and the
        // row is expected to hold 3.
        for (Map<String, String> cls : platform.queryUpdateRecords("u1").get("cls")) {
            if (cls.get("u_cls_id").equals("c1")) assertEquals("3", cls.get("u_cls_coin_can_get"));
        }
    }
}
