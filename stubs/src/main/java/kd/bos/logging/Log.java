/*
 * Stand-in for the platform's logger: writes to standard error.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    /**
     * Only the throwable's string form is written, with no stack trace, which the platform's
     * logger would print.
     */
    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), new Object[0]);
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        int from = 0;
        int i = 0;
        for (int at = msg.indexOf("{}"); at >= 0 && i < args.length; at = msg.indexOf("{}", from)) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(msg.substring(from));
        for (; i < args.length; i++) {
            sb.append(' ').append(args[i]);
        }
        System.err.println(sb);
    }
}
