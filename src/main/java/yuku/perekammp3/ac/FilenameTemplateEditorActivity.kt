/*
 * Lets the user edit a filename template made of literal text and <tag> placeholders, with a live
 * preview and highlighted tags, and returns the accepted template as the activity result. The
 * starting template arrives in the "filenameTemplate" extra, and the result goes back under the
 * same key. Each text edit, and a one-second timer on the main-thread handler, calls
 * updatePreview. That method parses the tags, formats them with the current date and the stored
 * n/N counters, and redraws the TagSpans. The OK button runs its checks in order and stops at the
 * first one that fails.
 */
package yuku.perekammp3.ac

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.ListPopupWindow
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.hiqrecorder.free.R

import java.util.Date

import yuku.afw.App
import yuku.afw.storage.Preferences
import yuku.afw.widget.EasyAdapter
import yuku.perekammp3.ac.base.BaseActivity
import yuku.perekammp3.storage.Prefkey
import yuku.perekammp3.util.FilenameTemplates
import yuku.perekammp3.util.expand

class FilenameTemplateEditorActivity : BaseActivity() {
	companion object {
		/**
		 * A null template is allowed; onCreate then falls back to the built-in default template.
		 */
		@JvmStatic fun createIntent(filenameTemplate: String?): Intent {
			val res = Intent(App.context, FilenameTemplateEditorActivity::class.java)
			res.putExtra("filenameTemplate", filenameTemplate)
			return res
		}
	}

	private lateinit var tName: EditText
	private lateinit var tPreview: TextView

	private val handler: Handler = Handler()

	// Refreshes the preview every second until stopped or the activity is finishing
	private val periodicUpdater = object : Runnable {
		override fun run() {
			if (isFinishing) return

			updatePreview()

			// The runnable reschedules itself, so date and time tags in the preview keep ticking
			// until onDestroy removes it.
			handler.postDelayed(this, 1000)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_filename_template_editor)

		setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)

		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		findViewById<View>(R.id.bAdd).setOnClickListener {
			createAddTagPopup(it).show()
		}

		tName = findViewById(R.id.tName) as EditText
		tPreview = findViewById(R.id.tPreview) as TextView

		val filenameTemplate = intent.getStringExtra("filenameTemplate")
		tName.setText(filenameTemplate ?: "recording-<yyyy><MM><dd>-<HH><mm><ss>", TextView.BufferType.EDITABLE)

		tName.addTextChangedListener(object : TextWatcher {
			private var inside = false

			override fun afterTextChanged(s: Editable) {
				// The flag keeps updatePreview from being entered again while this listener is
				// still running it.
				if (inside) return
				inside = true
				updatePreview()
				inside = false
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
		})

		// Both the Default and OK buttons end the activity through this lambda, so every accepted
		// template resets the n counter in the same way.
		val finishOkWithTemplate: (String) -> Unit = { template ->
			// Restart the <n> counter from 1 for the new template.
			Preferences.setInt(Prefkey.filename_template_smalln_value, 1)
			val data = Intent().putExtra("filenameTemplate", template)
			setResult(Activity.RESULT_OK, data)
			finish()
		}

		findViewById<View>(R.id.bDefault).setOnClickListener {
			finishOkWithTemplate("recording-<yyyy><MM><dd>-<HH><mm><ss>")
		}

		findViewById<View>(R.id.bOk).setOnClickListener {
			val filenameTemplate = tName.getText().toString()

			// 1st validation: max length of 100 characters
			if (filenameTemplate.length > 100) {
				showError(getText(R.string.filename_template_error_too_long))
				return@setOnClickListener
			}

			// 2nd validation: no control characters, quotes or slashes.
			if (filenameTemplate.any({ it < ' ' || it == '"' || it == '/' })) {
				showError(getText(R.string.filename_template_error_illegal_characters))
				return@setOnClickListener
			}

			// 3rd validation: if it passes the lexer and parser.
			val tagsResult = FilenameTemplates.findTags(filenameTemplate)
			if (tagsResult.error != null) {
				showError(tagsResult.error.render(this))
				return@setOnClickListener
			}

			// 4th validation: if contains < or > outside tag pairs
			val remainingIndices = (0 until filenameTemplate.length).toMutableSet()
			for (tag in tagsResult.tags) {
				remainingIndices.removeAll(tag.start until tag.end)
			}
			for (i in remainingIndices) {
				val c = filenameTemplate[i]
				if (c == '<' || c == '>') {
					showError(getText(R.string.filename_template_error_illegal_characters))
					return@setOnClickListener
				}
			}

			// 5th validation: (not an error, but a warning) if there is no tag at all
			if (tagsResult.tags.isEmpty()) {
				val mbuilder = MaterialDialog.Builder(this)
				mbuilder.content(R.string.filename_template_warning_no_placeholders)
				mbuilder.positiveText(R.string.ok)
				mbuilder.negativeText(R.string.cancel)
				mbuilder.onPositive { _, _ ->
					finishOkWithTemplate(filenameTemplate)
				}
				mbuilder.show()
				return@setOnClickListener
			}

			finishOkWithTemplate(filenameTemplate)
		}

		setPeriodicallyUpdate(true)

		updatePreview()
	}

	private fun createAddTagPopup(view: View): ListPopupWindow {
		// The menu order is the VALID_TAG_MAP keys followed by n and N. validTagMap has a label
		// resource for every entry in this list, so getValue in bindView finds each key.
		val validTagList = FilenameTemplates.VALID_TAG_MAP.entries.map { it.key } + listOf("n", "N")
		val validTagMap = FilenameTemplates.VALID_TAG_MAP + mapOf(
				"n" to R.string.filename_template_placeholder_smalln,
				"N" to R.string.filename_template_placeholder_largen
		)

		val res = ListPopupWindow(this)
		res.setAnchorView(view)
		// The width of 240 dp is converted to pixels; at density 2.0 it becomes 480 px.
		res.setContentWidth((240 * resources.displayMetrics.density).toInt())
		res.setAdapter(object : EasyAdapter() {
			override fun newView(position: Int, parent: ViewGroup): View {
				return layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
			}

			override fun bindView(view: View, position: Int, parent: ViewGroup) {
				val text1 = view.findViewById(android.R.id.text1) as TextView
				val tag = validTagList[position]
				text1.setText(expand(this@FilenameTemplateEditorActivity, R.string.filename_template_add_placeholder_menuitem, "<$tag>", getText(validTagMap.getValue(tag))))
			}

			override fun getCount(): Int {
				return validTagList.size
			}
		})
		res.setOnItemClickListener { _, _, position, _ ->
			val tag = validTagList[position]

			// Any selected text is replaced by the tag; with no selection, the tag is inserted at
			// the cursor.
			tName.text.replace(tName.selectionStart, tName.selectionEnd, "<$tag>")
			res.dismiss()
		}

		return res
	}

	override fun onDestroy() {
		super.onDestroy()

		setPeriodicallyUpdate(false)
	}

	private fun setPeriodicallyUpdate(active: Boolean) {
		if (!active) {
			handler.removeCallbacks(periodicUpdater)
		} else {
			handler.post(periodicUpdater)
		}
	}

	/**
	 * It draws tags in yellow text on a translucent background. As its own class, it lets
	 * updatePreview find and remove only these spans.
	 */
	class TagSpan : ForegroundColorSpan(0xffffd600.toInt()) {
		override fun updateDrawState(ds: TextPaint) {
			super.updateDrawState(ds)
			ds.bgColor = 0x40d81b60
		}
	}

	internal fun updatePreview() {
		val filename = tName.getText().toString()

		val tagsResult = FilenameTemplates.findTags(filename)

		if (tagsResult.error == null) {
			// The n and N counters come from preferences and default to 1 when unset.
			val values = FilenameTemplates.Values(Date(), Preferences.getInt(Prefkey.filename_template_smalln_value, 1), Preferences.getInt(Prefkey.filename_template_largen_value, 1))
			val formatted = FilenameTemplates.format(filename, tagsResult.tags, values)

			tPreview.setText(expand(this, R.string.filename_template_preview_ok, formatted))
		} else {
			// On a parse error, the preview shows the rendered error message instead of a
			// filename.
			tPreview.setText(expand(this, R.string.filename_template_preview_error, tagsResult.error.render(this)))
		}

		// re-highlight the tags
		val s = tName.text
		// Old spans are cleared first because tag positions move with each edit. getSpans may
		// return null, so an empty array is used in that case.
		val spans = s.getSpans(0, s.length, TagSpan::class.java) ?: arrayOf()
		for (span in spans) {
			s.removeSpan(span)
		}

		for (tag in tagsResult.tags) {
			// EXCLUSIVE_EXCLUSIVE means text typed right at either edge of a tag does not take on
			// its highlight.
			s.setSpan(TagSpan(), tag.start, tag.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
		}
	}
}
