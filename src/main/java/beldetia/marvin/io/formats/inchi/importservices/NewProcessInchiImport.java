package beldetia.marvin.io.formats.inchi.importservices;

import beldetia.marvin.io.formats.inchi.InchiImportData;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * InChI import data is serialized to a subprocess, which performs the import of the InChI. The imported
 * molecule is sent back over a local socket to the parent process.
 */
public class NewProcessInchiImport implements IInchiImportService {
    /**
     * Heap limit passed as -Xmx to each started subprocess; it is read only when a subprocess is
     * started, so a change affects only later starts.
     */
    static int SUB_PROCESS_MAX_MEM_IN_MEGABYTES = 500;

    private static final NewProcessInchiImport INSTANCE = new NewProcessInchiImport();

    /**
     * Port chosen once per JVM; every subprocess started later connects back to this same port.
     */
    private static final int serverPort = FreePortProvider.getFreePort();
    /**
     * Bound to loopback only, so the child connects from the same machine. A bind failure surfaces
     * as ExceptionInInitializerError, leaving the class unusable.
     */
    private static final ServerSocket moleculeResultServerSocket = createServerSocket(serverPort);
    private static final int THREAD_JOIN_TIME = 10000; //wait time limit for the helper threads
    private static final String localhost = getLocalHostAddress();

    private Process process;
    private ObjectOutputStreamWrapper inchiStringOutputStream;
    private ObjectInputStream importedMoleculeInputStream;


    private static String getLocalHostAddress() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public static NewProcessInchiImport getInstance() {
        return INSTANCE;
    }

    private static ServerSocket createServerSocket(int serverPort) {
        try {
            return new ServerSocket(serverPort, 0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private NewProcessInchiImport() {
    }


    /**
     * Startup order matters: the child first connects to the result server socket, then publishes
     * its own input port in the temp file. Any failure, including a timeout, becomes
     * InchiServiceException.
     */
    private void initializeProcess() throws InchiServiceException {
        try {
            // The child writes its input port into this file as a "port" property; the parent
            // polls it.
            File temp = File.createTempFile("input.strings", ".port");
            temp.deleteOnExit();

            //Inputstring, InChI port will be written by the subprocess
            ProcessBuilder builder = new ProcessBuilder("java", "-classpath", System.getProperty("java.class.path"), "-Xmx" + SUB_PROCESS_MAX_MEM_IN_MEGABYTES + "m",
                                                        "-Dport.for.string.input.file=" +
                                                        temp.getAbsolutePath(), "-Dresult.molecule.port=" + serverPort, Importer.class.getName());
            process = builder.start();
            redirectOutputStreams(process);
            // Accept before reading the port file, because the child connects here before it
            // accepts on its own server socket.
            Socket moleculeResultSocket = waitClientToConnect(moleculeResultServerSocket);
            Socket inchiStringInputSocket = new Socket(localhost, getOutputPort(temp));
            inchiStringOutputStream = new ObjectOutputStreamWrapper(inchiStringInputSocket.getOutputStream());
            // Opened last, because the constructor blocks until the child's writer sends the
            // stream header.
            importedMoleculeInputStream = openObjectInputStream(moleculeResultSocket.getInputStream());
        }catch(Exception e){
            throw new InchiServiceException(e);
        }
    }

    /**
     * ObjectInputStream has constructor blocking until the corresponding OutputStream is created. This would manifest in a
     * hanging application, if the subprocess is dead, cause the constructor REQUIRES a stream header from the client.
     * This method wraps this kind of blocking constructor call in a thread.
     *
     * @param inputStream stream to wrap
     * @return newly created ObjectInputStream
     * @throws InterruptedException
     */
    private static ObjectInputStream openObjectInputStream(final InputStream inputStream) throws InterruptedException {
        final ObjectInputStream[] ois = new ObjectInputStream[1];
        final Exception[] exceptions = new Exception[1];
        final Thread thread =new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ois[0] = new ObjectInputStream(inputStream);
                } catch (IOException e) {
                    exceptions[0] = e;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        // After THREAD_JOIN_TIME the thread may still block, but as a daemon it does not keep the
        // JVM alive.
        thread.join(THREAD_JOIN_TIME);
        // Fails when the constructor timed out, threw, or produced nothing; exceptions[0] may be
        // null for a timeout.
        if (ois[0] == null || thread.isAlive() || exceptions[0] != null) {
            throw new RuntimeException("Object IO streams did not succeed to connect", exceptions[0]);
        }
        return ois[0];
    }


    /**
     * Create a thread waiting for the process to connect to the parents import service. This is required because otherwise this
     * call would hang, if the subprocess dies because of an unsuccessful initialization, and is never going to do a connection request.
     */
    private static Socket waitClientToConnect(final ServerSocket serverSocket) throws InterruptedException {
        final Socket[] resultSocket = new Socket[1];
        final Exception[] exception = new Exception[1];
        Thread socketAcceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serverSocket.setSoTimeout(THREAD_JOIN_TIME);
                    resultSocket[0] = serverSocket.accept();
                } catch (IOException e) {
                    exception[0] = e;
                }
            }
        });
        // Unlike the other helpers this thread is not a daemon; the accept timeout ends it, so it
        // is joined until it finishes.
        socketAcceptThread.start();
        socketAcceptThread.join();

        // Either accept threw or timed out, with the cause in exception[0].
        if(resultSocket[0] == null || socketAcceptThread.isAlive()){
            //exception had occurred or stuck
            throw new RuntimeException("Inchi service could not start up", exception[0]);
        }
        return resultSocket[0];
    }

    /**
     * given process's output will be transmitted to this JVMs output and error stream. The streams are read on
     * separate daemon threads, so this call does not block.
     */
    private void redirectOutputStreams(Process process) {
        redirect(process.getInputStream(), System.out);
        redirect(process.getErrorStream(), System.err);
    }

    /**
     * Forwards line by line until the child closes the stream; end of stream ends the thread.
     */
    private void redirect(InputStream from, final PrintStream to) {
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(from));
        Thread redirecter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                        to.println(line);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        redirecter.setDaemon(true);
        redirecter.start();
    }


    /**
     * parse outputfile to get the generated port number. This operation could be blocking, thus it is placed into a separated thread. Throws IllegalStateException if
     * the file does not contain the connectable port (just like if the thread got unnecessary long to execute)
     */
    private int getOutputPort(final File file) {
        final int port[] = {-1};
        final Thread portNumberReaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Retries on IOException only, so an empty or partly written file keeps the loop
                // spinning until the join times out. A missing file ends the thread at once.
                while (true) {
                    BufferedReader br = null;
                    try {
                        Properties properties = new Properties();
                        br = new BufferedReader(new FileReader(file));
                        properties.load(br);
                        // A missing "port" key makes valueOf throw NumberFormatException, which
                        // ends the thread with port still -1.
                        port[0] = Integer.valueOf(properties.getProperty("port"));
                        return;
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    } catch (IOException e) {
                        // Try again, maybe the port number is not yet written
                    } finally {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        });
        portNumberReaderThread.start();

        try {
            portNumberReaderThread.join(THREAD_JOIN_TIME);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the checks below then report failure if the port was
            // not read yet.
            Thread.currentThread().interrupt();
        }

        // -1 means no port was read; a live thread means it was still retrying after the timeout.
        if (port[0] == -1 || portNumberReaderThread.isAlive()) {
            throw new IllegalStateException("InChI service could not be initialized");
        }

        return port[0];
    }

    @Override
    public synchronized Molecule readMol(InchiImportData importData) throws IOException, InchiServiceException {
        safeSend(importData);
        Object result = null;
        try {
            result = importedMoleculeInputStream.readObject();
        } catch (Exception e) {
            // Gives the child up to 5 s to exit, so that a crash can be told apart from a broken
            // stream.
            boolean exited = waitFor(process, 5000);
            // Exit code 134 (128 + 6, SIGABRT on POSIX) marks a native crash in the child; this
            // case is raised as RuntimeException rather than InchiServiceException.
            if (exited && process.exitValue() == 134) {
                //sub process error - includes signal sent
                process.destroy();
                throw new RuntimeException(e);
            }

            throw new InchiServiceException("Exception occurred while communicating with sub-process");
        }
        return handleResult(result);
    }

    /**
     * Kills the current child so the next readMol starts a new one. The stale streams are replaced
     * in initializeProcess.
     */
    synchronized void reset(){
        if (process != null) {
            process.destroy();
            boolean finished = waitFor(process, 5000);
            if (!finished) {
                throw new IllegalStateException("Could not shutdown service");
            }
        }
    }


    /**
     * Process.waitFor has no timeout here, so it runs on a daemon thread joined for at most the
     * given time.
     */
    private static boolean waitFor(final Process process, int milliseconds) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // True only if waitFor returned within the time limit; an interrupt of the waiting thread
        // can also end it early.
        boolean processExited = !thread.isAlive();
        if (thread.isAlive()) {
            thread.interrupt();
        }
        return processExited;
    }

    /**
     * The child sends thrown exceptions back as the result object, so they are raised again here
     * wrapped in RuntimeException.
     */
    private Molecule handleResult(Object result) {
        if (result instanceof Exception) {
            throw new RuntimeException((Exception) result);
        }
        return (Molecule) result;
    }


    /**
     * One restart is allowed: a failed write kills the child, starts a new one and sends once
     * more.
     */
    private void safeSend(InchiImportData importData) throws InchiServiceException {
        ensureProcessIsUp();
        if (!tryToSend(importData)) {
            process.destroy();
            initializeProcess();
            if (!tryToSend(importData)) {
                throw new InchiServiceException("Failed to communicate with sub-process");
            }
        }
    }


    /**
     * @param importData data to be sent
     * @return false if connection is broken
     * @throws InchiServiceException occurred in case of other failures
     */
    private boolean tryToSend(InchiImportData importData) throws InchiServiceException {
        try {
            send(inchiStringOutputStream, importData);
            return true;
        } catch (IOException ioe) {
            return false;
        } catch (Exception e) {
            throw new InchiServiceException(e);
        }
    }


    private static void send(ObjectOutputStreamWrapper oos, Serializable serializableData) throws IOException {
        oos.writeObject(serializableData);
    }



    private void ensureProcessIsUp() throws InchiServiceException {
        // Also restarts a child that died between calls.
        if (process == null || hasExited(process)) {
            initializeProcess();
        }
    }

    private boolean hasExited(Process process) {
        try {
            //exitValue throws while the process is still running
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException itse) {
            return false;
        }
    }



    public static class Importer {

        public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException {
            int portForInchiStringInput = FreePortProvider.getFreePort();

            Properties properties = new Properties();
            properties.setProperty("port", String.valueOf(portForInchiStringInput));
            // The server socket is bound before the port is written, so the parent's connect finds
            // it listening.
            ServerSocket serverSocket = new ServerSocket(portForInchiStringInput, 0, InetAddress.getLoopbackAddress());
            writeToFile(System.getProperty("port.for.string.input.file"), properties);

            // Since process is started by parent process, first connect to server, then output.
            Socket moleculeResultSocket = new Socket(localhost, Integer.valueOf(System.getProperty("result.molecule.port")));
            Socket stringInputSocket = waitClientToConnect(serverSocket);
            ObjectInputStream ois = openObjectInputStream(stringInputSocket.getInputStream());
            ObjectOutputStreamWrapper oos = new ObjectOutputStreamWrapper(moleculeResultSocket.getOutputStream());

            IInchiImportService importer = new JniInchiImport();
            // Serves requests until the parent kills the process or the stream fails. An exception
            // from readObject ends main.
            while (true) {
                InchiImportData importData = (InchiImportData) ois.readObject();
                Serializable result;
                try {
                    result = importer.readMol(importData);
                } catch (Exception e) {
                    // Import failures are sent back as the reply instead of ending the loop, so
                    // one bad input does not kill the subprocess.
                    result = e;
                }
                send(oos, result);
            }
        }

        public static void writeToFile(String path, Properties properties) throws IOException {
            FileWriter fw = new FileWriter(path);
            properties.store(fw, "");
            fw.close();
        }
    }

}
