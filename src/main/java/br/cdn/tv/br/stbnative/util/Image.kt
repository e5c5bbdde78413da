/*
 * Starts a Glide load for a URL; callers add any options and the target view.
 */
package br.cdn.tv.br.stbnative.util

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

fun getImage(url: String, context: Context): RequestBuilder<Drawable> {
    return Glide.with(context).load(url)
}
