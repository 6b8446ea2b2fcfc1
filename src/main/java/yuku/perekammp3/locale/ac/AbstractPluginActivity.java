/*
 * Base screen with Cancel and Save action items, both of which finish the activity. mIsCancelled
 * starts true, so leaving by Back or by any path other than Save counts as cancelled. Subclasses
 * read the outcome through isCanceled.
 */
package yuku.perekammp3.locale.ac;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.hiqrecorder.free.R;

public abstract class AbstractPluginActivity extends AppCompatActivity {
    private static final int MENU_DONT_SAVE = 1;
    private static final int MENU_SAVE = 2;

    private boolean mIsCancelled = true;

    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(Menu.NONE, MENU_DONT_SAVE, Menu.NONE, R.string.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.locale_plugin_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Only this item clears the cancelled flag. It is set before finish, so an overridden
            // finish already sees the new value.
            case MENU_SAVE:
                mIsCancelled = false;
                finish();
                return true;
            case MENU_DONT_SAVE:
                mIsCancelled = true;
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected boolean isCanceled() {
        return mIsCancelled;
    }
}
