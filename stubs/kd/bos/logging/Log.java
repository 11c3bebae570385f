/*
 * Stand-in for the hosting platform's log, which cannot be had here; LogFactory hands it on to slf4j.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);
}
