package com.weldalia.mykifamily.utils;

/**
 * Names a caller on the current call stack for the log: depth 0 is the method that called
 * getDetails, 1 the one that called that, and so on.
 */
public class LogDetails {

    /**
     * E.g. "MainActivity.onCreate:250"; "?" when the stack is not that deep.
     */
    public String getDetails(int caller) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (caller + 1 >= stack.length) return "?";
        StackTraceElement element = stack[caller + 1];
        String className = element.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName() + ":" + element.getLineNumber();
    }
}
