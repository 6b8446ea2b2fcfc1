/*
 * Turns underlined ranges in a TextView's text into clickable links. Each UnderlineSpan is swapped
 * for a URLSpan over the same range and with the same flags, and its URL comes from a provider
 * called with the span's index. A movement method is then installed that sends clicked URLs to the
 * given handler or, when there is none, to BaseActivity.browseTo.
 */
package yuku.perekammp3.widget

import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.widget.TextView

import me.saket.bettermovementmethod.BetterLinkMovementMethod

import yuku.perekammp3.ac.base.BaseActivity

/**
 * @param urlHandler if null, will call [BaseActivity.browseTo]
 */
fun TextView.linkify(urlProvider: (Int) -> String, urlHandler: ((String) -> Unit)?) {
    text = text linkify urlProvider
    movementMethod = linkMovementMethod(urlHandler)
}

private infix fun CharSequence.linkify(urlProvider: (Int) -> String): CharSequence {
    // Text that is already a SpannableStringBuilder is changed in place; any other text is copied
    // into a new builder first.
    val ssb = this as? SpannableStringBuilder ?: SpannableStringBuilder(this)
    ssb.getSpans(0, ssb.length, UnderlineSpan::class.java).forEachIndexed { index, span ->
        ssb.setSpan(
            URLSpan(urlProvider(index)),
            ssb.getSpanStart(span),
            ssb.getSpanEnd(span),
            ssb.getSpanFlags(span),
        )
        // The underline span is removed once its URLSpan is set, so only the link span covers that
        // range.
        ssb.removeSpan(span)
    }
    return ssb
}

fun linkMovementMethod(urlHandler: ((String) -> Unit)?): LinkMovementMethod = BetterLinkMovementMethod.newInstance().apply {
    // Returning true marks the click as handled here. False, which happens when there is no
    // handler and the context is not a BaseActivity, leaves the click unhandled by this listener.
    setOnLinkClickListener { tv, url ->
        if (urlHandler != null) {
            urlHandler(url)
            true
        } else {
            val context = tv.context
            if (context is BaseActivity) {
                context.browseTo(url)
                true
            } else {
                false
            }
        }
    }
}
