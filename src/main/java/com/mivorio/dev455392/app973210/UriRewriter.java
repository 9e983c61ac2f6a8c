/*
 * Static helpers for outgoing links. applyCode returns its argument unchanged, and resolve rejects
 * a URI without a scheme, then lowercases the scheme through normalizeScheme.
 */
package com.mivorio.dev455392.app973210;

import android.net.Uri;

/**
 * Prepares a link before it is handed to another app.
 */
public final class UriRewriter {
    private UriRewriter() {
    }

    /** Hands the URI on as it is given; the key names the kind of link. */
    public static Uri applyCode(Uri uri, int key) {
        return uri;
    }

    /** The absolute form of a link for the browser; a link with no scheme can't be opened. */
    public static Uri resolve(Uri uri) {
        // A relative link such as page.html has a null scheme and throws here instead of being
        // handed on.
        if (uri.getScheme() == null)
            throw new IllegalArgumentException("No scheme in " + uri);
        return uri.normalizeScheme();
    }
}
