/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.security;

/**
 * A signing certificate (listed by FormNodeP.getCertificateList, passed to
 * FormNodeP.signForm).
 */
public interface Certificate {
}
