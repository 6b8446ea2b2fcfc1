/*
 * Robolectric tests of the filename template editor, used both on its own and from the settings
 * screen that starts it for a result. The first test follows the whole round trip. The stored
 * template and counter fill the editor, and edits update the preview and tag highlighting as they
 * happen. OK returns the template to settings, and FilenameTemplates then names the next recording
 * with it. The other tests cover inserting a tag from the popup list, the Default button, and the
 * checks and warnings that OK runs before it finishes.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.text.Editable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.TestSupport;
import yuku.perekammp3.U;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.FilenameTemplates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilenameTemplateEditorActivityTest {
	/**
	 * The template the editor shows when opened with null, and the one the Default button returns.
	 */
	static final String DEFAULT = "recording-<yyyy><MM><dd>-<HH><mm><ss>";

	@Test public void templateEditedFromSettingsNamesTheNextRecordingWithTheCounterRestarted() {
		Preferences.setString(TestSupport.app().getString(R.string.pref_filenameTemplate_key), "take-<nnn>");
		// With the counter at 7, <nnn> previews as 007. After the template is saved, the next file
		// gets 001, so saving restarts the counter.
		Preferences.setInt(Prefkey.filename_template_smalln_value, 7);
		final SettingsV11Activity settings = Robolectric.buildActivity(SettingsV11Activity.class, SettingsV11Activity.createIntent()).setup().get();
		final Preference pref = settings.findPreference(settings.getString(R.string.pref_filenameTemplate_key));
		assertEquals("take-<nnn>", pref.getSummary());
		pref.performClick(settings.getPreferenceScreen());
		final Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		final Activity editor = Robolectric.buildActivity(FilenameTemplateEditorActivity.class, intent).setup().get();
		final EditText name = editor.findViewById(R.id.tName);
		final TextView preview = editor.findViewById(R.id.tPreview);
		assertEquals("take-<nnn>", name.getText().toString());
		assertEquals("Preview: take-007", preview.getText().toString());

		name.setText("<yyyy>-memo-<nnn>");
		final String year = new SimpleDateFormat("yyyy", Locale.US).format(new Date());
		assertEquals("Preview: " + year + "-memo-007", preview.getText().toString());
		final Editable text = name.getText();
		final StringBuilder highlighted = new StringBuilder();
		// Joining the text under every TagSpan shows that only the placeholders are highlighted,
		// not the literal "-memo-".
		for (Object tag : text.getSpans(0, text.length(), FilenameTemplateEditorActivity.TagSpan.class)) {
			highlighted.append(text, text.getSpanStart(tag), text.getSpanEnd(tag));
		}
		assertEquals("<yyyy><nnn>", highlighted.toString());

		editor.findViewById(R.id.bOk).performClick();
		assertTrue(editor.isFinishing());
		// Robolectric does not deliver activity results by itself, so the editor's result is
		// passed back to settings by hand before the summary is checked.
		shadowOf(settings).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("<yyyy>-memo-<nnn>", pref.getSummary());
		final String next = FilenameTemplates.getNewRecordingFilename(U.getRecordingDir(), RecordSettings.FileType.mp3);
		// The counter starts again at 001 instead of going on from 7, and the extension comes from
		// the file type argument.
		assertEquals(new File(U.getRecordingDir(), year + "-memo-001.mp3").getAbsolutePath(), next);
	}

	@Test public void addInsertsTheChosenTagAtTheCursorAndDefaultReturnsTheDefaultTemplate() {
		final Activity editor = open("memo");
		final EditText name = editor.findViewById(R.id.tName);
		// Puts the cursor between "me" and "mo", where the chosen tag is inserted.
		name.setSelection(2);
		editor.findViewById(R.id.bAdd).performClick();
		final ListView tags = (ListView) shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
		tags.performItemClick(null, 4, 4); // HH
		assertEquals("me<HH>mo", name.getText().toString());

		editor.findViewById(R.id.bDefault).performClick();
		// Default finishes with RESULT_OK and the default template, even though the field still
		// holds the edited text.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(DEFAULT, shadowOf(editor).getResultIntent().getStringExtra("filenameTemplate"));
	}

	@Test public void okRefusesBadTemplatesAndAsksBeforeOneWithoutTags() {
		final Activity editor = open(null);
		final EditText name = editor.findViewById(R.id.tName);
		assertEquals(DEFAULT, name.getText().toString());
		// Each pair is an input and the exact message it must produce. 101 characters is one over
		// the limit. A stray '>' before a valid tag counts as a disallowed character, not as a
		// placeholder error.
		final String[][] cases = {
			{new String(new char[101]).replace('\0', 'a'), "The name is too long (at most 100 characters)."},
			{"a/b", "The name contains characters that are not allowed."},
			{"a\"b", "The name contains characters that are not allowed."},
			{"a<foo>", "Unknown placeholder: <foo>"},
			{"a-<yyyy", "A placeholder is not closed: <yyyy"},
			{"a>-<nn>", "The name contains characters that are not allowed."},
		};
		for (String[] c : cases) {
			name.setText(c[0]);
			editor.findViewById(R.id.bOk).performClick();
			// The input is used as the assertion message so a failing case names itself.
			// Dismissing the dialog afterwards makes the next case read a new one.
			assertEquals(c[0], c[1], ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
			assertFalse(editor.isFinishing());
			ShadowDialog.getLatestDialog().dismiss();
		}

		// A template without placeholders is accepted, but only after the user confirms the
		// warning.
		name.setText("memo");
		editor.findViewById(R.id.bOk).performClick();
		final MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(editor.getString(R.string.filename_template_warning_no_placeholders), ask.getContentView().getText().toString());
		assertFalse(editor.isFinishing());
		ask.getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(editor.isFinishing());
		assertEquals("memo", shadowOf(editor).getResultIntent().getStringExtra("filenameTemplate"));
	}

	/**
	 * Builds the editor straight from its own intent, skipping the settings screen.
	 */
	static Activity open(String template) {
		return Robolectric.buildActivity(FilenameTemplateEditorActivity.class, FilenameTemplateEditorActivity.createIntent(template)).setup().get();
	}
}
