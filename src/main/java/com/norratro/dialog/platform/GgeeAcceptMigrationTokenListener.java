package com.norratro.dialog.platform;

/**
 * Told the migration token that the platform's dialog page hands back.
 */
public interface GgeeAcceptMigrationTokenListener {
	void onComplete(String token);
}
