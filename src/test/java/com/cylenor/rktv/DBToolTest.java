/*
 * Checks DBTool directly against the Robolectric application. Rows are written by insert or
 * replace, and replacing an existing name keeps one row. An absent name is found as null, a.mp4 is
 * listed before b.mp4 although b was written first, and delete removes a row.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bg.ipcrenderer2.DBTool;
import com.bg.ipcrenderer2.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The matter database keeps one row a name. */
@RunWith(RobolectricTestRunner.class)
public class DBToolTest {

    static List<String> names(DBTool db) {
        List<String> names = new ArrayList<>();
        for (DownloadInfo info : db.getInfos()) names.add(info.getName());
        return names;
    }

    @Test
    public void namesAreStoredFoundReplacedListedInOrderAndDeleted() {
        DBTool db = new DBTool(RuntimeEnvironment.getApplication());
        db.insertInfo(new DownloadInfo("b.mp4", "", ""));
        db.replaceInfo(new DownloadInfo("a.mp4", "", ""));
        // Replacing b.mp4 again must not add a second row.
        db.replaceInfo(new DownloadInfo("b.mp4", "", ""));
        assertEquals("a.mp4", db.findInfo("a.mp4").getName());
        assertNull(db.findInfo("c.mp4"));
        assertEquals(List.of("a.mp4", "b.mp4"), names(db));
        db.delete("a.mp4");
        assertEquals(List.of("b.mp4"), names(db));
        db.closeDb();
    }
}
