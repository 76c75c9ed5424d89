package com.calroto.jarvis.core.platform;

/** The server's log. */
public interface Log {
    void info(String line);
    void warn(String line);
}
