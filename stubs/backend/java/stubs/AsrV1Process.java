// Starter for the stand-in of the speech-recognition service, engine v1 (stubs/asr-v1/server.js).
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs the stand-in for the speech-recognition service, engine v1 (stubs/asr-v1/server.js, Node,
 * port 3000) as a process from the project directory (the working directory); stopped when the JVM exits.
 */
public class AsrV1Process {
    private static Process process;

    public static synchronized void start() throws IOException {
        if (process != null) {
            return;
        }
        Process p = new ProcessBuilder("node", "stubs/asr-v1/server.js").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null) {
            System.out.println(line);
            if (line.startsWith("asr-v1 listening on")) {
                break;
            }
        }
        if (line == null) {
            throw new IllegalStateException("asr-v1 did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) {
                    System.out.println(l);
                }
            } catch (IOException e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        process = p;
    }
}
