/*
 * Both functions load a string resource and fill its ^1, ^2 placeholders with
 * TextUtils.expandTemplate. CharSequence arguments are passed as they are, which keeps their
 * styling, and other arguments go through toString. expand also accepts null arguments, which
 * become "null".
 */
package yuku.perekammp3.util

import android.content.Context
import android.text.TextUtils

fun expand(context: Context, resId: Int, vararg params: Any?): CharSequence {
    return TextUtils.expandTemplate(
        context.getText(resId),
        *params.map { (it as? CharSequence) ?: it.toString() }.toTypedArray(),
    )
}

fun formatText(context: Context, resId: Int, vararg params: Any): CharSequence {
    return TextUtils.expandTemplate(
        context.getText(resId),
        *params.map { (it as? CharSequence) ?: it.toString() }.toTypedArray(),
    )
}
