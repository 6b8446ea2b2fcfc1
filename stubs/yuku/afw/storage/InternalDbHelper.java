// Stand-in for the maker's yuku.afw library: the SQLiteOpenHelper base of the app's internal database.
package yuku.afw.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import yuku.afw.App;

public abstract class InternalDbHelper extends SQLiteOpenHelper {
	public InternalDbHelper(String name) {
		super(App.context, name, null, 1);
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
