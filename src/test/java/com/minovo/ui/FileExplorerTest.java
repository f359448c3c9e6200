/*
 * Checks FileExplorer under Robolectric. It opens at the filesystem root, and each row's view
 * button descends into that folder. A listing shows ".." and folders but not files. Tapping a row
 * returns that folder's path with result code 10 and finishes the activity.
 */
package com.minovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minovo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a fresh view for every adapter position, so titles are read even for rows that are
	 * not on screen.
	 */
	private List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	private View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listsWritableFoldersOpensThemAndReturnsThePickedPath() throws Exception {
		// Canonical, so symbolic links are resolved and each part of the path is a folder name the
		// explorer really lists.
		File root = tmp.getRoot().getCanonicalFile();
		new File(root, "cam1").mkdir();
		new File(root, "cam2").mkdir();
		new File(root, "note.txt").createNewFile();
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, new Intent("com.minovo.ui.FileExplorer"))
				.setup().get();
		ListView list = explorer.getListView();
		// From "/", each row's button opens the next folder on the way to root.
		for (String name : root.getPath().substring(1).split("/")) {
			int position = titles(list).indexOf(name);
			assertTrue(name + " listed", position >= 0);
			row(list, position).findViewById(R.id.view_btn).performClick();
		}
		List<String> titles = titles(list);
		assertEquals("..", titles.get(0));
		// ".." plus cam1 and cam2; note.txt is a file and is not listed.
		assertEquals(3, titles.size());
		assertTrue(titles.contains("cam1") && titles.contains("cam2"));

		shadowOf(list).performItemClick(titles.indexOf("cam2"));
		// The picked path comes back under the "File Explorer" extra.
		assertEquals(10, shadowOf(explorer).getResultCode());
		assertEquals(new File(root, "cam2").getPath(),
				shadowOf(explorer).getResultIntent().getStringExtra("File Explorer"));
		assertTrue(explorer.isFinishing());
	}
}
