/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.i18n;

/**
 * Locale service type; only named as a return type of LocaleBundle.
 */
public interface DateFormatter {
}
