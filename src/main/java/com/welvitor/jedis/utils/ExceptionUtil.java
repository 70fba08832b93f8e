/*
 * Renders a throwable's full stack trace, with its causes, as one string.
 */
package com.welvitor.jedis.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具类<br>
 */
public class ExceptionUtil {

    /**
     * 获取异常的完整堆栈信息<br>
     * 
     * @param e
     * @return String
     */
    public static String getExceptionTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        // Prints into the StringWriter instead of standard error.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
