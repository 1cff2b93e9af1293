/*
 * A callback with no arguments and no result, run by calling exec.
 */
package com.synonia.plustalker.awesomedialog.interfaces;

public interface Closure {
    void exec();
}
