package com.norlarel.brandcreator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the stub web API (stubs/server) as its own process, fresh from its seed data, and stops
 * it. The app's JVM reaches it through the hosts file and trust store that surefire's argLine sets.
 */
public final class StubApi {

    private static Process csProcess = null;

    private StubApi() {
    }

    public static synchronized void start() throws Exception {
        stop();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("stub.classes"), "StubServer",
                System.getProperty("stub.dir") + File.separator + "seed.json",
                System.getProperty("stub.keystore"), System.getProperty("stub.storepass"));
        builder.redirectErrorStream(true);
        csProcess = builder.start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(csProcess.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null && !line.contains("stub server ready")) {
            System.out.println("stub: " + line);
        }
        if (line == null) {
            throw new IllegalStateException("the stub server did not start");
        }
        Thread drain = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (reader.readLine() != null) {
                        // the server's log is not needed
                    }
                } catch (Exception e) {
                    // the server stopped
                }
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    public static synchronized void stop() throws Exception {
        if (csProcess != null) {
            csProcess.destroy();
            csProcess.waitFor();
            csProcess = null;
        }
    }
}
