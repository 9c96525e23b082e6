/*
 * Outcomes a puzzle action can report, from rejection through to solving.
 */
package com.zalralio.lockscontinue.lock.puzzle;

public enum PuzzleActionResult {
	UPDATED,
	PROGRESS,
	SOLVED,
	MISTAKE,
	REJECTED
}
