package tree;

/**
 * Builds a log line prefixed with a timestamp; nothing is written out.
 */
public final class LogUtil
{
    /**
     * FormatUtils.utcTimestampPrefix is still called each time this runs.
     */
    public static void log(final String message)
    {
        final StringBuilder builder = new StringBuilder();
        builder.append(FormatUtils.utcTimestampPrefix()).append(message);
    }
}
