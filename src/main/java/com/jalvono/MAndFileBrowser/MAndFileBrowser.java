package com.jalvono.MAndFileBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qualenor.ui.screen.ImportMap;

/**
 * Lists the folders and files of external storage, folders first. A folder opens in place, ".."
 * goes up to the parent (never above the storage root), and a file is handed to ImportMap as the
 * intent's data.
 */
public class MAndFileBrowser extends ListActivity
{
	private File root;
	// Row i of the list shows files.get(i); row 0 is the parent when ".." is shown.
	private List<File> files = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		root = Environment.getExternalStorageDirectory();
		browseTo(root);
	}

	private void browseTo(File dir)
	{
		setTitle(dir.getPath());
		files.clear();
		File[] list = dir.listFiles();
		// An unreadable folder lists as empty.
		if (list != null)
		{
			files.addAll(Arrays.asList(list));
		}
		Collections.sort(files, new FileComparator());
		List<String> names = new ArrayList<String>();
		for (File f : files)
		{
			names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		if (!dir.equals(root))
		{
			files.add(0, dir.getParentFile());
			names.add(0, "..");
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File f = files.get(position);
		if (f.isDirectory())
		{
			browseTo(f);
		}
		else
		{
			startActivity(new Intent(this, ImportMap.class).setData(Uri.fromFile(f)));
		}
	}
}
