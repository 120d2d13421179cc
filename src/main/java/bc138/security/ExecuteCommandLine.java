/*
 * Runs one command line as a privileged action and returns the result gathered by the reader
 * started on the process's standard output, or null if starting or waiting on the process throws.
 */
package bc138.security;

import java.security.PrivilegedAction;

public class ExecuteCommandLine implements PrivilegedAction {

    private String commandLine = null;

    public ExecuteCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    public Object run() {
        Object ret = null;
        Process process = null;
        StreamReader sr = null;
        try {

            // Runtime.exec(String) splits the line on whitespace, so arguments are separated at
            // every space.
            process = Runtime.getRuntime().exec(this.commandLine);
            sr = new StreamReader(process.getInputStream());
            sr.start();
            new StreamReader(process.getErrorStream()).start();
            process.waitFor();
            // Joining the output reader after waitFor lets getResult see everything it collected,
            // while the error-stream reader runs on and its result is not kept.
            sr.join();
            ret = sr.getResult();
        } catch (Exception e) {
            System.out.print(e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }
}
