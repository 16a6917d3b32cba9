/*
 * Static helpers shared by the tests: SubEthaSMTP builders bound to the loopback address, finding
 * a free port, a scripted single-session SMTP peer on its own thread, capturing System.out or
 * System.err, and writing test files. No helper keeps state between calls, apart from the console
 * streams that capture swaps and then restores.
 */
package OblaLor.smtp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;

/** Helpers of the tests: Wiser on 127.0.0.1, a scripted SMTP peer, captured console output, files. */
final class TestServers {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Binding to the loopback address keeps test servers off other interfaces; callers add
     * validators, handlers or auth before building.
     */
    static SMTPServer.Builder builder(int intPort) {
        return new SMTPServer.Builder().bindAddress(LOOPBACK).port(intPort);
    }

    static Wiser start(Wiser objWiser) {
        objWiser.start();
        return objWiser;
    }

    /**
     * Port 0 lets the system pick a free port, and the socket is closed right away so the caller
     * can bind that port.
     */
    static int freePort() throws IOException {
        ServerSocket objSocket = new ServerSocket(0, 1, LOOPBACK);
        int intPort = objSocket.getLocalPort();
        objSocket.close();
        return intPort;
    }

    /**
     * Plays one SMTP session: sends the first reply as banner, then one reply for each command
     * line it reads, which it adds to objReceived. Returns the port.
     */
    static int script(final List<String> objReceived, final String... arrReplies) throws IOException {
        final ServerSocket objServer = new ServerSocket(0, 1, LOOPBACK);
        // The thread owns the server socket and the one accepted client, and try-with-resources
        // closes both when the script ends or an IOException stops it.
        Thread objThread = new Thread(() -> {
            try (ServerSocket objS = objServer; Socket objClient = objS.accept()) {
                BufferedReader objIn = new BufferedReader(new InputStreamReader(objClient.getInputStream()));
                PrintWriter objOut = new PrintWriter(objClient.getOutputStream(), true);
                for (int i = 0; i < arrReplies.length; i++) {
                    // The banner goes out before anything is read; each later reply answers one
                    // command line, which is recorded in order.
                    if (i > 0) objReceived.add(objIn.readLine());
                    objOut.print(arrReplies[i] + "\r\n");
                    objOut.flush();
                }
                // One more line is read after the last reply, so the socket stays open until the
                // client sends its next command or closes.
                objIn.readLine();
            } catch (IOException objExc) {
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if no client ever connects.
        objThread.setDaemon(true);
        objThread.start();
        return objServer.getLocalPort();
    }

    interface Action { void run() throws Exception; }

    /** Runs objAction with System.out (or System.err) captured and returns what it printed. */
    static String capture(boolean boolErr, Action objAction) throws Exception {
        PrintStream objOld = boolErr ? System.err : System.out;
        ByteArrayOutputStream objBuf = new ByteArrayOutputStream();
        // UTF-8 is used both to write and to read, so non-ASCII output such as the euro sign
        // compares exactly.
        PrintStream objNew = new PrintStream(objBuf, true, "UTF-8");
        if (boolErr) System.setErr(objNew); else System.setOut(objNew);
        try {
            objAction.run();
        } finally {
            // The old stream is restored even when the action throws, so later tests print
            // normally.
            if (boolErr) System.setErr(objOld); else System.setOut(objOld);
        }
        return objBuf.toString("UTF-8");
    }

    static File file(File objDir, String strName, byte[] abyteData) throws IOException {
        File objFile = new File(objDir, strName);
        FileOutputStream objOut = new FileOutputStream(objFile);
        objOut.write(abyteData);
        objOut.close();
        return objFile;
    }
}
