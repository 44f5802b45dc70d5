/*
 * Abstraction over reading a named secure setting through a ContentResolver.
 */
package com.intel.common;

import android.content.ContentResolver;

public interface ISecure {

	public String getString(ContentResolver cr, String name);
}
