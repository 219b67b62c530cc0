/*
 * Lifecycle states an archive row can hold, stored by constant name.
 */
package com.prilarel.vrstore.model;

public enum ArchiveStatus {
    DOWNLOADING,
    DOWNLOADED,
    INSTALLED,
    DOANLOAD_FAILED,
    REMOVED
}
