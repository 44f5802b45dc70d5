/*
 * Implements ISecure by delegating directly to the Android Settings.Secure.getString lookup.
 */
package com.intel.common;

import android.content.ContentResolver;

public class SecureId implements ISecure {

	@Override
	public String getString(ContentResolver cr, String name) {
		return android.provider.Settings.Secure.getString(cr, name);
	}
}
