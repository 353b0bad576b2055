/*
 * Maps a command line to a ClientHook whose postHook stores the current database name in BeeLine,
 * or returns null when nothing needs updating. getHook chooses by the lower-cased start of the
 * line. The hooks take the name from the second word of a use statement, from the DLI connection's
 * stored database name, or from the connection schema, and fall back to an empty name.
 */
package com.huawei.dli.beeline;

import com.huawei.dli.jdbc.DliConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;

public class ClientCommandHookFactory {
    /**
     * Created eagerly; the private constructor leaves get as the only way to obtain it.
     */
    private static final ClientCommandHookFactory INSTANCE = new ClientCommandHookFactory();

    private ClientCommandHookFactory() {
    }

    public static ClientCommandHookFactory get() {
        return INSTANCE;
    }

    /**
     * General hook to update the current database after executing "use"
     */
    public static class UseCommandHook extends ClientHook {
        public UseCommandHook(String sql) {
            super(sql);
        }

        @Override
        public void postHook(BeeLine beeLine) {
            // Collapses whitespace runs so the split yields words: "use   sales" becomes [use,
            // sales] and sets sales, while "use" alone or "use a b" gives a token count other than
            // 2 and clears the name to empty.
            String line = sql.replaceAll("\\s+", " ");
            String[] tokens = line.split(" ");
            String dbName;
            if (tokens.length != 2) {
                dbName = "";
            } else {
                dbName = tokens[1];
            }
            beeLine.setCurrentDatabase(dbName);
        }
    }

    /**
     * Hook to update the prompt when there is a "connect" command
     */
    public static class ConnectCommandHook extends ClientHook {
        public ConnectCommandHook(String sql) {
            super(sql);
        }

        @Override
        public void postHook(BeeLine beeLine) {
            String dbName = "";
            try {
                // Only a DliConnection supplies a name; other connection types, a null name or a
                // failure getting the connection all leave the name empty.
                Connection conn = beeLine.getDatabaseConnection().getConnection();
                if (conn instanceof DliConnection) {
                    dbName = Objects.toString(((DliConnection) conn).getConnRes().getDatabaseName(), "");
                }
            } catch (SQLException e) {
                dbName = "";
            }
            beeLine.setCurrentDatabase(dbName);
        }
    }

    /**
     * Hook to reset the database when there is a reconnect
     */
    public static class GoCommandHook extends ClientHook {
        public GoCommandHook(String sql) {
            super(sql);
        }

        @Override
        public void postHook(BeeLine beeLine) {
            String dbName;
            try {
                dbName = beeLine.getDatabaseConnection().getConnection().getSchema();
            } catch (SQLException e) {
                dbName = "";
            }
            beeLine.setCurrentDatabase(dbName);
        }
    }

    /**
     * In BeeLine mode hooks apply only when the prompt shows the database, and both connect and
     * properties lines refresh it from the connection; otherwise only use lines get a hook.
     * Matching ignores case, so USE x qualifies.
     */
    public ClientHook getHook(BeeLine beeLine, String cmdLine) {
        if (beeLine.isBeeLine()) {
            if (beeLine.getOpts().getShowDbInPrompt()) {
                if (cmdLine.toLowerCase(Locale.US).startsWith("use")) {
                    return new UseCommandHook(cmdLine);
                } else if (cmdLine.toLowerCase(Locale.US).startsWith("connect")) {
                    return new ConnectCommandHook(cmdLine);
                } else if (cmdLine.toLowerCase(Locale.US).startsWith("properties")) {
                    return new ConnectCommandHook(cmdLine);
                }
            }
        } else {
            if (cmdLine.toLowerCase(Locale.US).startsWith("use")) {
                return new UseCommandHook(cmdLine);
            }
        }
        return null;
    }
}
