/*
 * Immutable value that pairs a backup error code with the title and message string resources and
 * the dialog tag used to report it.
 */
package com.zenvaria.codeguard.pro;

/**
 * One row of the backup error table: the dialog tag, title and message shown for an error code.
 */
public final class ErrorInfo {
	public final BackupException.ErrorCode code;
	public final String tag;
	public final int titleId;
	public final int messageId;

	public ErrorInfo(BackupException.ErrorCode code, int titleId, int messageId) {
		// With no tag given, the shared default dialog tag is used.
		this(code, "BR_DEFAULT_EXCEPTION_DLG_TAG", titleId, messageId);
	}

	public ErrorInfo(BackupException.ErrorCode code, String tag, int titleId, int messageId) {
		this.code = code;
		this.tag = tag;
		this.titleId = titleId;
		this.messageId = messageId;
	}
}
