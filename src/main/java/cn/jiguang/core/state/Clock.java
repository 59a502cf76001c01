/*
 * Returns the current wall-clock time in milliseconds through one static call.
 */
package cn.jiguang.core.state;

/**
 * 时钟类
 */
public final class Clock {

    /**
     * @return 当前时间, 毫秒
     */
    public static long getTime() {
        return System.currentTimeMillis();
    }
}
