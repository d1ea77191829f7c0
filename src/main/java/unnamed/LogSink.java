/*
 * Destination for tagged log messages at debug, warning and error level; errors also carry an
 * optional cause.
 */
package unnamed;

public interface LogSink
{
    void debug(String tag, String message);

    void error(String tag, String message, Throwable cause);

    void warn(String tag, String message);
}
