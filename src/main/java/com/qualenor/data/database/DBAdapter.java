/*
 * The common open, list and close contract for table adapters.
 */
package com.qualenor.data.database;

import android.database.Cursor;
import android.database.SQLException;

public abstract interface DBAdapter {
	abstract public void open() throws SQLException;
	abstract public Cursor getAllTitles();
	abstract public void close();
}
