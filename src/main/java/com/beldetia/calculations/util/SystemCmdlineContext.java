package com.beldetia.calculations.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

/**
 * The context of a tool run as a process: the system streams, the file system, and an exit that
 * ends the virtual machine. Registered as the {@link CmdlineContext} service.
 */
public class SystemCmdlineContext implements CmdlineContext {

    @Override
    public PrintStream out() {
        return System.out;
    }

    @Override
    public PrintStream err() {
        return System.err;
    }

    @Override
    public InputStream in() {
        return System.in;
    }

    @Override
    public boolean isFileExists(String name) {
        return new File(name).exists();
    }

    @Override
    public InputStream openFileInput(String name) throws FileNotFoundException {
        return new FileInputStream(name);
    }

    @Override
    public OutputStream openFileOutput(String name) throws FileNotFoundException {
        // FileOutputStream creates the file, or truncates an existing one.
        return new FileOutputStream(name);
    }

    @Override
    public InputStream openUrlStream(String spec) throws IOException {
        // A malformed spec throws MalformedURLException, which is an IOException.
        return new URL(spec).openStream();
    }

    @Override
    public void exit(int status) {
        // Flushing first lets buffered output reach the streams before System.exit ends the
        // machine. This exit never returns and never throws the status exceptions.
        System.out.flush();
        System.err.flush();
        System.exit(status);
    }
}
