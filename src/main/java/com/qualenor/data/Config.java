/*
 * Keeps app settings in memory, keyed by the decimal string of a numeric ID, and backs them with a
 * table reached through ConfigDBAdapter. One instance is built by the first getInstance(Context)
 * call, which must pass an Activity so the screen size can be read. Building it loads every stored
 * row, then stores and keeps any default whose key is missing. setProperty changes memory only,
 * and saveToStorage writes back just the IDs it is given.
 */
package com.qualenor.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.Display;

import com.qualenor.data.database.ConfigDBAdapter;
import com.qualenor.utils.Method;

import java.util.Enumeration;
import java.util.Hashtable;

public class Config {
	public static final int NO_LOCAL_DATA = 0;
	public static final int PHONE_ROM = 1;
	public static final int EXTENAL_ROM = 2;

	public static final short SKIN = 1;
	public static final short USERID = 2;
	public static final short REVIEW = 3;
	public static final short CRITICISMCONDITION = 4;
	public static final short LASTCLOSEMARKET = 5;
	public static final short SHOWLEGEND = 6;
	public static final short SHOWIMAGE = 7;
	public static final short SALT = 8;
	public static final short OFFLINE = 9;
	public static final short DEVICENUMBER = 10;
	public static final short USERNAME = 11;
	public static final short NOTICEID = 12;
	public static final short LAN = 13;

	public static final String TRUE = "t";
	public static final String FALSE = "f";

	public int SCREENW;
	public int SCREENH;
	private static Config _instance;

	private Context context;
	private Hashtable<String, String> properties;

	/**
	 * If reading the rows throws, the table is assumed absent, so it is created and the read is
	 * retried once.
	 */
	private Config(Context context) {

		this.context = context;
		properties = new Hashtable<String, String>();

		ConfigDBAdapter con = new ConfigDBAdapter(context);
		con.open();
		Cursor c = null;
		try {
			c = con.getAllTitles();
		} catch (Exception e) {
			ConfigDBAdapter.createTable(context);
			c = con.getAllTitles();
		}

		// Each default name is turned into its ID by convertToInt before use, so "SALT" is stored
		// under key "8" and "NOTICE" under key "12".
		String[][] configDefault = {
				{ "SKIN", "seafloor" },
				{ "USERID", "0" },
				{ "REVIEW", " " },
				{
						"CRITICISMCONDITION",
						"<lan>"
								+ Method.isLegalString(context.getResources().getConfiguration().locale.toString())
								+ "</lan>" },
				{ "LASTCLOSEMARKET", " " },
				{ "SHOWLEGEND", "t" },
				{ "SHOWIMAGE", "t" },
				{ "SALT", "AAAAAA" },
				{ "OFFLINE", "f" },
				{ "DEVICENUMBER", "0" },
				{ "USERNAME", " " },
				{ "NOTICE", "0" },
				{ "LAN", Method.isLegalString(context.getResources().getConfiguration().locale.toString()) } };
		// On an empty table, every default is inserted and mirrored in memory, and the rest of the
		// constructor is skipped.
		if (c.getCount() == 0) {
			c.close();
			for (int i = 0; i < configDefault.length; i++) {
				ConfigDBAdapter.insertTitle("" + convertToInt(configDefault[i][0]), configDefault[i][1], context);
			}
			for (int i = 0; i < configDefault.length; i++)
				properties.put("" + convertToInt(configDefault[i][0]), configDefault[i][1]);
			return;
		}
			c.moveToFirst();

			// defaults not present in storage are added afterwards
			Hashtable<String, String> missing = new Hashtable<String, String>();
			for (String[] s : configDefault) {
				missing.put("" + convertToInt(s[0]), s[1]);
			}
			// Column 1 holds the key and column 2 the value, and removing each loaded key from the
			// missing table leaves only the absent defaults.
			do {
				String key = c.getString(1);
				properties.put("" + key, c.getString(2));

				missing.remove(key);

			} while (c.moveToNext());

			c.close();
			for (Enumeration<String> e = missing.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				String content = missing.get(key);
				ConfigDBAdapter.insertTitle(key, content, context);
				properties.put(key, content);
			}

		}

		/**
		 * Returns null for any ID that was never loaded or set.
		 */
		public String getProperty(int configID) {

			return properties.get("" + configID);

		}

		/**
		 * Writes the in-memory value of each listed ID through updateTitle, and any ID not listed
		 * keeps its stored value.
		 */
		public void saveToStorage(int[] configID) {

			ConfigDBAdapter con = new ConfigDBAdapter(context);
			con.open();
			for (int i = 0; i < configID.length; i++) {
				con.updateTitle("" + configID[i], properties.get("" + configID[i]));
			}

			con.close();

		}

		/**
		 * Only the first call uses the context, and later calls return the same instance without
		 * reading the display again.
		 */
		public static Config getInstance(Context context) {
			if (_instance == null) {
				_instance = new Config(context.getApplicationContext());
				Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
				_instance.SCREENW = display.getWidth();
				_instance.SCREENH = display.getHeight();
			}
			return _instance;
		}

		/**
		 * Returns null until getInstance(Context) has been called.
		 */
		public static Config getInstance() {

			return _instance;
		}

		/**
		 * Hashtable rejects null values, so a null configValue throws NullPointerException.
		 */
		public void setProperty(short configID, String configValue) {
			properties.remove("" + configID);
			properties.put("" + configID, configValue);

		}

		public int getWidth() {
			return SCREENW;
		}

		public int getHeight() {
			return SCREENH;

		}

		/**
		 * Any name not in the list maps to 0.
		 */
		private int convertToInt(String configName) {

			return (configName.equals("SKIN")) ? SKIN : (configName.equals("USERID")) ? USERID : (configName.equals("REVIEW")) ? REVIEW
					: (configName.equals("CRITICISMCONDITION")) ? CRITICISMCONDITION : (configName.equals("LASTCLOSEMARKET")) ? LASTCLOSEMARKET
							: (configName.equals("SHOWLEGEND")) ? SHOWLEGEND : (configName.equals("SHOWIMAGE")) ? SHOWIMAGE : (configName.equals("SALT")) ? SALT
									: (configName.equals("OFFLINE")) ? OFFLINE : (configName.equals("DEVICENUMBER")) ? DEVICENUMBER : (configName.equals("USERNAME")) ? USERNAME
											: (configName.equals("NOTICE")) ? NOTICEID : (configName.equals("LAN")) ? LAN : 0;
		}

		public String getString(int resId) {
			return context.getString(resId);
		}

		public Context getApplicationContext() {
			return context;
		}

		public int getColor(int color) {
			return context.getResources().getColor(color);
		}

	}
