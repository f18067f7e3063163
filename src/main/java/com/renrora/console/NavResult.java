/*
 * Three navigation outcomes a menu step can report: continue, back, home.
 */
package com.renrora.console;

public enum NavResult {
    CONTINUE,
    BACK,
    HOME
}
