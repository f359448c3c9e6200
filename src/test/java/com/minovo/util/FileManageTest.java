/*
 * Tests FileManage.write against Robolectric's shadowed external storage. Each test sets the
 * storage state and StatFs numbers first. A successful write creates the missing folders and ends
 * each record with CRLF. A failed write returns false, and getError then reports the reason.
 */
package com.minovo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileManageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesEachRecordWithCrlfIntoANewFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1000 of each block count for the storage directory, so any space query there
		// returns nonzero values.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// Neither "snap" nor "day" exists yet, so the first write has to create both levels.
		String folder = new File(tmp.getRoot(), "snap/day").getPath();
		assertTrue(FileManage.write(folder, "a.log", "one".getBytes(), false));
		// The second call passes true to append, so "two" follows "one" in the same file.
		assertTrue(FileManage.write(folder, "a.log", "two".getBytes(), true));
		assertEquals("one\r\ntwo\r\n", new String(Files.readAllBytes(new File(folder, "a.log").toPath())));
	}

	@Test
	public void refusesUnmountedStorageAndABadPath() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(FileManage.write(tmp.getRoot().getPath(), "a.bmp", new byte[1], false));
		assertEquals(Environment.MEDIA_UNMOUNTED, FileManage.getError());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		File notAFolder = tmp.newFile("plain");
		// The parent path is an ordinary file, so no folder can be created beneath it.
		assertFalse(FileManage.write(new File(notAFolder, "snap").getPath(), "a.bmp", new byte[1], false));
		assertEquals(Consts.STORAGESTATE_FILEPATHERROR, FileManage.getError());
	}
}
