/*
 * Lists the three outcomes an authorization check can report.
 */
package de.braretix.permission.business;

public enum AuthorizationResult {
    OK,
    NOT_FOUND,
    NOT_ALLOWED;
}
