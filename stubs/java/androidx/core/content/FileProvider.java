package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for androidx.core's FileProvider, which no registry reachable here serves. It holds only the
 * call the starter makes: a content Uri under the given authority that names the file.
 */
public class FileProvider {
	public static Uri getUriForFile(Context context, String authority, File file) {
		// This stub names the file only by its name and ignores context. androidx maps the file
		// through configured paths and throws for files outside them.
		return new Uri.Builder().scheme("content").authority(authority).appendPath(file.getName()).build();
	}
}
