/*
 * Counts migration outcomes as successes, failures and skips, and logs messages and the final
 * summary with a [Migration] prefix.
 */
package com.peldeto.controlflex.migrate;

import com.peldeto.controlflex.util.ControlFlexLogger;

public class MigrationReport {
    private int success, failed, skipped;
    public void success() { success++; }
    public void failed() { failed++; }
    public void skipped() { skipped++; }
    public int getSuccess() { return success; }
    public int getFailed() { return failed; }
    public int getSkipped() { return skipped; }

    public void logInfo(String msg) {
        ControlFlexLogger.logInfo("[Migration] " + msg);
    }

    public void logWarning(String msg) {
        ControlFlexLogger.logWarning("[Migration] " + msg);
    }

    /**
     * A run with only skips, or with nothing at all, sends its summary to the bug-report log
     * instead of the info log.
     */
    public void logSummary() {
        String msg = summary();
        if (success > 0 || failed > 0) {
            logInfo(msg);
        } else {
            ControlFlexLogger.logBugReport("[Migration] " + msg);
        }
    }

    /**
     * True under the same condition that sends the summary to the info log.
     */
    public boolean hasWork() { return success > 0 || failed > 0; }

    public String summary() {
        return "迁移完成: " + success + " 成功 / " + failed + " 失败 / " + skipped + " 跳过";
    }
}
