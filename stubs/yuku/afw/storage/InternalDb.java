// Stand-in for the maker's yuku.afw library: the base of the app's internal database access object.
package yuku.afw.storage;

public class InternalDb {
	protected static final String TAG = InternalDb.class.getSimpleName();

	protected final InternalDbHelper helper;

	public InternalDb(InternalDbHelper helper) {
		this.helper = helper;
	}
}
