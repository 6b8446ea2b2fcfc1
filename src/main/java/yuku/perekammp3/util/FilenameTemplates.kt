/*
 * Builds filenames for new recordings from a user template that holds tags in angle brackets.
 * findTags scans the template from left to right into Tag spans, or stops at the first Error.
 * format then replaces those spans with date fields or zero-padded counters.
 * getNewRecordingFilename reads the template and both counters from preferences, advances the
 * counters, and adds a numeric suffix until the name is unused in the target directory. The tags
 * in a ParseResult should only be used when its error is null.
 */
package yuku.perekammp3.util

import android.content.Context

import com.hiqrecorder.free.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import yuku.afw.storage.Preferences
import yuku.perekammp3.model.RecordSettings
import yuku.perekammp3.storage.Prefkey

object FilenameTemplates {
    /**
     * Each key is also a SimpleDateFormat pattern that format passes straight through; each value
     * is a string resource id. linkedMapOf keeps the insertion order of the keys.
     */
    val VALID_TAG_MAP: LinkedHashMap<String, Int> = linkedMapOf(
        // calendar tags that can be fed directly into SimpleDateFormat
        "yyyy" to R.string.filename_template_placeholder_year_4,
        "MMM" to R.string.filename_template_placeholder_month_3,
        "MM" to R.string.filename_template_placeholder_month_2,
        "dd" to R.string.filename_template_placeholder_dom_2,
        "HH" to R.string.filename_template_placeholder_hour24_2,
        "hh" to R.string.filename_template_placeholder_hour12_2,
        "mm" to R.string.filename_template_placeholder_minute_2,
        "ss" to R.string.filename_template_placeholder_second_2,
        "a" to R.string.filename_template_placeholder_ampm_1,
        // nnn and NNN (incremental numbers with leading zeros) are handled separately in findTags
    )
    /**
     * Key view of the map, used for the membership check in findTags.
     */
    private val VALID_TAG_SET: Set<String> = VALID_TAG_MAP.keys

    /**
     * start is the index of '<' and end is the index just past '>', so end is exclusive, as
     * replaceRange in format expects; in "x<HH>" the tag is (1, 5, "HH").
     */
    data class Tag(
        val start: Int,
        val end: Int,
        val name: String,
    )

    /**
     * start is the index of the offending '<'; arg, when present, is substituted into the message
     * text.
     */
    data class Error(
        val start: Int,
        val messageResId: Int,
        val arg: String? = null,
    ) {
        fun render(context: Context): CharSequence {
            return if (arg == null) {
                context.getText(messageResId)
            } else {
                // Fills the message's placeholder with arg, for example the unknown tag text
                // "<foo>".
                expand(context, messageResId, arg)
            }
        }
    }

    data class ParseResult(
        val tags: List<Tag>,

        /**
         * If this is not null, then the tags will be empty/incomplete and should not be used.
         */
        val error: Error?,
    )

    /**
     * smallnval fills tags made of 'n' and largenval fills tags made of 'N'.
     */
    data class Values(
        val date: Date,
        val smallnval: Int,
        val largenval: Int,
    )

    /**
     * Tags are returned in ascending position. For "x<nnn>-<foo>" the result holds Tag(1, 6,
     * "nnn") plus an unknown-tag Error at 7, so the tag list is only partial.
     */
    fun findTags(template: String): ParseResult {
        val tags: MutableList<Tag> = mutableListOf()
        var error: Error? = null

        var pos = 0
        tagsloop@while (true) {
            // A '>' with no '<' before it is left as literal text.
            val posOpen = template.indexOf('<', startIndex = pos)
            if (posOpen == -1) break@tagsloop

            val posNameStart = posOpen + 1
            // A second '<' before the next '>' ends up inside the name, and that name then fails
            // as an unknown tag.
            val posClose = template.indexOf('>', startIndex = posNameStart)

            if (posClose == -1) {
                // The error argument is the whole rest of the template, starting at the unclosed
                // '<'.
                error = Error(
                    posOpen, R.string.filename_template_error_tag_not_closed,
                    template.substring(posOpen),
                )
                break@tagsloop
            }

            val name = template.substring(posNameStart, posClose)
            // Moves past '>' before validating, which also makes it the exclusive end of the tag.
            pos = posClose + 1

            if (name in VALID_TAG_SET) {
                tags.add(Tag(start = posOpen, end = pos, name = name))
                continue@tagsloop
            }

            if (name.isEmpty()) {
                error = Error(posOpen, R.string.filename_template_error_empty_tag)
                break@tagsloop
            }

            // okay, it's not in the valid tag set, so could be nnnn or NNN with different lengths.
            // different lengths is supported since we use the length to show the number of zero padding.

            // check for big length
            if (name.length > 8) {
                // too many
                error = Error(posOpen, R.string.filename_template_error_unknown_tag, "<$name>")
                break@tagsloop
            }

            // Accepts a run of one repeated letter, such as "n" or "NNNN"; a mixed run such as
            // "nN" fails the loop below and is reported as unknown.
            if (name[0] == 'n' || name[0] == 'N') {

                // check for valid characters
                var isValid = true
                for (i in 0 until name.length) {
                    if (name[i] != name[0]) {
                        isValid = false
                        break
                    }
                }

                if (isValid) {
                    tags.add(Tag(start = posOpen, end = pos, name = name))
                    continue@tagsloop
                }
            }

            error = Error(posOpen, R.string.filename_template_error_unknown_tag, "<$name>")
            break@tagsloop
        }

        return ParseResult(
            tags = tags,
            error = error,
        )
    }

    /**
     * Replaces tags from last to first, so a replacement whose length differs from its tag never
     * shifts the start and end of tags still waiting to be replaced.
     */
    fun format(template: String, tags: List<Tag>, values: Values): String {
        var res = template
        for (tag in tags.asReversed()) {
            val name = tag.name
            val replacement: String = when {
                name[0] == 'n' -> {
                    // padStart only pads and never truncates: smallnval 7 with "nnn" gives "007",
                    // but 1234 with "nn" stays "1234".
                    values.smallnval.toString().padStart(name.length, '0')
                }
                name[0] == 'N' -> {
                    values.largenval.toString().padStart(name.length, '0')
                }
                // These two produce words (the AM/PM marker and the short month name), so they
                // follow the default locale; numeric fields use Locale.US so their digits stay the
                // same in every locale.
                name == "a" || name == "MMM" -> {
                    // in app's locale
                    SimpleDateFormat(name, Locale.getDefault()).format(values.date)
                }
                else -> {
                    // fixed locale for numeric fields
                    SimpleDateFormat(name, Locale.US).format(values.date)
                }
            }
            res = res.replaceRange(tag.start, tag.end, replacement).toString()
        }
        return res
    }

    /**
     * @param dir directory of the new file, also used for deeming whether the filename already exists
     * @return full path filename
     */
    @JvmStatic
    fun getNewRecordingFilename(dir: File, filetype: RecordSettings.FileType): String {
        // With the default template, 14:05:09 on a day in March 2024 yields
        // "recording-20240314-140509".
        val template = Preferences.getString(R.string.pref_filenameTemplate_key) ?: "recording-<yyyy><MM><dd>-<HH><mm><ss>"
        val parsed = findTags(template)

        // A broken template still yields a unique name made from a random UUID, and in that case
        // the counters are not advanced.
        val basename = parsed.error?.let {
            "error_in_filename_template-${UUID.randomUUID()}"
        } ?: run {
            // Each counter is read and then stored incremented, so every successful call uses up
            // one value of both counters, even when the template has no counter tag.
            val smallnval = Preferences.getInt(Prefkey.filename_template_smalln_value, 1).also {
                Preferences.setInt(Prefkey.filename_template_smalln_value, it + 1)
            }

            val largenval = Preferences.getInt(Prefkey.filename_template_largen_value, 1).also {
                Preferences.setInt(Prefkey.filename_template_largen_value, it + 1)
            }

            val now = Date()
            format(
                template,
                parsed.tags,
                FilenameTemplates.Values(
                    date = now,
                    smallnval = smallnval,
                    largenval = largenval,
                ),
            )
        }

        // The first try has no suffix and later tries add "-2" up to "-9999"; existence is the
        // only check made.
        for (i in 1 until 10_000) {
            val suffix = if (i == 1) "" else "-$i"
            val filename = File(dir, "$basename$suffix.${filetype.extension}")
            if (!filename.exists()) {
                return filename.absolutePath
            }
        }
        // Used only when all 9999 candidates already exist.
        return File(dir, "too_many_duplicates-${UUID.randomUUID()}.${filetype.extension}").absolutePath
    }
}
