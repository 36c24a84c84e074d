/**
 * Makes types in this package non-null by default unless annotated otherwise.
 */
@NullMarked
package de.braretix.permission;

import org.jspecify.annotations.NullMarked;
