/*
 * Shares one SQLite database through a single instance built around an SQLiteOpenHelper, with a
 * status flag tracking open and closed. The helper's onCreate only sets a creating flag, so
 * callers must check isCreating and build tables themselves. The file can be moved between the
 * helper's internal path and a hidden folder on external storage. openSDCardFile opens that
 * external copy, moving the internal file out first if no external copy exists.
 */
package com.qualenor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DBInstance {
	private static final String DATABASE_NAME = "zdb_db";
	private static final int DATABASE_VERSION = 1;

	private static final int opened = 2;
	private static final int closed = 3;

	private static DBInstance _instance;

	private SQLiteDatabase db;
	private DatabaseHelper DBHelper;
	private int status;
	private boolean creating;

	/**
	 * Starting closed makes the first open() fetch a handle from the helper.
	 */
	private DBInstance(Context ctx) {
		DBHelper = new DatabaseHelper(ctx);
		this.setStatus(closed);
	}

	/**
	 * Later calls ignore the context, and the no-argument form returns null until this one has
	 * run.
	 */
	public static DBInstance getInstance(Context ctx) {
		if (_instance == null) {
			_instance = new DBInstance(ctx);
		}
		return _instance;
	}

	public static DBInstance getInstance() {
		return _instance;
	}

	public void open() {

		// While the status is opened, the stored handle is reused without asking the helper again.
		if (getStatus() == closed) {
			db = DBHelper.getReadableDatabase();
		}
		this.setStatus(opened);

	}

	/**
	 * The handle returned here is not kept in the db field, and it is null if any step throws.
	 */
	public SQLiteDatabase openSDCardFile() {
		SQLiteDatabase db = null;
		String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.zdb";
		try {
			String databaseFilename = DATABASE_PATH + "/" + DBInstance.DATABASE_NAME;
			File dir = new File(DATABASE_PATH);
			if (!dir.exists())
				dir.mkdir();
			if (!new File(databaseFilename).exists()) {
				moveDBToExtenalStore();
			}

			db = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return db;
	}

	/**
	 * Marks the instance closed but keeps the shared handle open: other threads may still be using
	 * it, and the next open() gets the same handle back from the helper.
	 */
	public void close() {

		this.setStatus(closed);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public SQLiteDatabase getDB() {
		return db;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// onCreate fires during the first getReadableDatabase, which runs only after _instance
			// is assigned, so the flag has a target.
			_instance.creating = true;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops only the titles table, then marks the database as being created.
			db.execSQL("DROP TABLE IF EXISTS titles");
			onCreate(db);
		}
	}

	public boolean isCreating() {
		return creating;
	}

	public void moveDBToPhoneStore() throws IOException {
		String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.zdb";
		String databaseFilename = DATABASE_PATH + "/" + DBInstance.DATABASE_NAME;

		File orgDB = new File(databaseFilename);

		// Nothing is done when no external copy exists.
		if (orgDB.exists()) {
			String dbpath = DBHelper.getReadableDatabase().getPath();
			File objDB = new File(dbpath);

			// The open handle is dropped, so the next open reads the copied file.
			DBHelper.close();
			this.setStatus(closed);
			// The internal file is emptied and rewritten from the external copy in chunks of 8192
			// bytes, and the external copy is then deleted.
			objDB.delete();
			objDB.createNewFile();
			FileInputStream is = new FileInputStream(orgDB);
			FileOutputStream fos = new FileOutputStream(objDB);
			final int buff_size = 8192;
			byte[] buffer = new byte[buff_size];
			int count;
			while ((count = is.read(buffer)) > 0)
				fos.write(buffer, 0, count);
			orgDB.delete();

			fos.close();
			is.close();

		}
	}

	public void moveDBToExtenalStore() throws IOException {
		String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.zdb";
		String databaseFilename = DATABASE_PATH + "/" + DBInstance.DATABASE_NAME;

		// Opening the helper's database here creates the internal file if it is absent, so its
		// path can be read.
		String dbpath = DBHelper.getReadableDatabase().getPath();
		File orgDB = new File(dbpath);

		if (orgDB.exists()) {
			FileInputStream is = new FileInputStream(orgDB);
			// FileOutputStream overwrites any file already at the external path.
			FileOutputStream fos = new FileOutputStream(databaseFilename);
			final int buff_size = 8192;
			byte[] buffer = new byte[buff_size];
			int count;
			while ((count = is.read(buffer)) > 0)
				fos.write(buffer, 0, count);
			orgDB.delete();

			fos.close();
			is.close();
		}
	}
}
