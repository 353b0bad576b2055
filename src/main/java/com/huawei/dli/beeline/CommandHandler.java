package com.huawei.dli.beeline;

import jline.console.completer.Completer;

/**
 * CommandHandler interface.
 */
interface CommandHandler {

    /**
     * @return the name of the command
     */
    String getName();

    /**
     * @return all the possible names for this command
     */
    String[] getNames();

    /**
     * @return the help text associated with this command
     */
    String getHelpText();

    /**
     * If this handler should handle the given line, return the part of the
     * line that it will handle. If this handler cannot handle this line,
     * return null.
     *
     * @param line command line
     * @return null if this handler shouldn't handle this line, otherwise the
     * "important" part of the line
     */
    String matches(String line);

    /**
     * Executes the command and returns the status
     */
    boolean execute(String line);

    /**
     * @return completors associated with the parameters of the command.
     */
    Completer[] getParameterCompleters();

    /**
     * Exposes the exception this handler last recorded, so a caller can report it after execute
     * returns.
     */
    Throwable getLastException();
}
